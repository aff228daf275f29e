/* Stand-in for Forge's IConfigSpec: a config's shape, which checks, corrects and takes in the loaded file. */
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

public interface IConfigSpec<T extends IConfigSpec<T>> extends UnmodifiableConfig {
    void acceptConfig(CommentedConfig data);

    void afterReload();

    int correct(CommentedConfig data);

    boolean isCorrect(CommentedConfig data);

    boolean isCorrecting();
}

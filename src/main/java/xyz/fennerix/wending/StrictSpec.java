/*
 * Wraps a Forge config spec and checks a loaded config against it before each load, check or
 * correction, throwing instead of letting malformed values through. validate walks the config tree
 * recursively, building each entry's path and looking up the spec at that path; all other calls go
 * straight to the wrapped spec.
 */
package xyz.fennerix.wending;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.utils.UnmodifiableConfigWrapper;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.IConfigSpec;

/** Rejects malformed saved config values instead of loading them. */
public final class StrictSpec extends UnmodifiableConfigWrapper<ForgeConfigSpec>
        implements IConfigSpec<StrictSpec> {
    public StrictSpec(ForgeConfigSpec delegate) { super(delegate); }
    private void validate(UnmodifiableConfig in, List<String> parent) {
        for (Entry entry : in.entrySet()) {
            List<String> path = new ArrayList<>(parent); path.add(entry.getKey());
            // expected is the spec at this path; a key with no spec gives null and fails the check
            // below.
            Object expected = config.getSpec().getRaw(path), value = entry.getValue();
            // Recurses into a subtable only when both the spec and the value are tables.
            if (expected instanceof UnmodifiableConfig && value instanceof UnmodifiableConfig child)
                validate(child, path);
            else if (!(expected instanceof ForgeConfigSpec.ValueSpec spec && spec.test(value))) {
                String message = "[Wending] Invalid wending-server.toml value at " + String.join(".", path)
                        + "; correct the file before loading it";
                Wending.LOG.error(message);
                throw new IllegalArgumentException(message);
            }
        }
    }
    /**
     * A null config is skipped.
     */
    public void validate(CommentedConfig in) { if (in != null) validate(in, List.of()); }
    /**
     * Validation runs before delegation, so a bad file throws before the wrapped spec sees it.
     */
    public void acceptConfig(CommentedConfig data) { validate(data); config.acceptConfig(data); }
    public boolean isCorrecting() { return config.isCorrecting(); }
    public boolean isCorrect(CommentedConfig data) { validate(data); return config.isCorrect(data); }
    public int correct(CommentedConfig data) { validate(data); return config.correct(data); }
    public void afterReload() { config.afterReload(); }
}

/* Stand-in for Forge's ForgeConfigSpec over night-config: a builder of typed values with comments and ranges, checked and corrected against the loaded file. */
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.utils.UnmodifiableConfigWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec extends UnmodifiableConfigWrapper<UnmodifiableConfig> implements IConfigSpec<ForgeConfigSpec> {
    private Config childConfig;
    private boolean isCorrecting;
    private final Map<List<String>, String> levelComments;
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(UnmodifiableConfig storage, Map<List<String>, String> levelComments, List<ConfigValue<?>> values) {
        super(storage);
        this.levelComments = levelComments;
        this.values = values;
    }

    @Override
    public void acceptConfig(CommentedConfig data) {
        if (data != null && !isCorrect(data)) {
            correct(data);
            if (data instanceof FileConfig f) f.save();
        }
        childConfig = data;
        afterReload();
    }

    @Override
    public void afterReload() { values.forEach(ConfigValue::clearCache); }

    /**
     * Forge's correct also removes and counts entries that have no spec; this stub leaves unknown
     * keys in place and counts only replaced values.
     */
    @Override
    public int correct(CommentedConfig data) {
        isCorrecting = true;
        int count = 0;
        try {
            for (ConfigValue<?> v : values) {
                ValueSpec spec = config.get(v.path);
                Object now = data.get(v.path);
                if (!spec.test(now)) { data.set(v.path, spec.correct(now)); count++; }
                if (spec.getComment() != null) data.setComment(v.path, spec.getComment());
            }
            levelComments.forEach((path, comment) -> { if (data.contains(path)) data.setComment(path, comment); });
        } finally {
            isCorrecting = false;
        }
        return count;
    }

    public UnmodifiableConfig getSpec() { return config; }

    @Override
    public boolean isCorrect(CommentedConfig data) {
        // Only defined values are tested here; Forge's check also fails a file whose keys differ
        // from the spec, so extra entries never trigger a correction in this stub.
        for (ConfigValue<?> v : values) if (!((ValueSpec) config.get(v.path)).test(data.get(v.path))) return false;
        return true;
    }

    @Override
    public boolean isCorrecting() { return isCorrecting; }

    public boolean isLoaded() { return childConfig != null; }

    public void save() { if (childConfig instanceof FileConfig f) f.save(); }

    private static List<String> split(String path) { return Arrays.asList(path.split("\\.")); }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder parent, List<String> path, Supplier<Boolean> defaultSupplier) { super(parent, path, defaultSupplier); }
    }

    public static class Builder {
        private String comment;
        private final List<String> currentPath = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final Config storage = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final List<ConfigValue<?>> values = new ArrayList<>();

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(storage, levelComments, values);
            values.forEach(v -> v.spec = spec);
            return spec;
        }

        public Builder comment(String comment) { this.comment = comment; return this; }

        public Builder comment(String... comment) { this.comment = String.join("\n", comment); return this; }

        public BooleanValue define(String path, boolean defaultValue) {
            return new BooleanValue(this, put(path, Boolean.class, () -> defaultValue, o -> o instanceof Boolean), () -> defaultValue);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return new ConfigValue<>(this, put(path, defaultValue.getClass(), () -> defaultValue, validator), () -> defaultValue);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> clazz = defaultValue.getDeclaringClass();
            Predicate<Object> ok = o -> clazz.isInstance(o) || o instanceof String s && Arrays.stream(clazz.getEnumConstants()).anyMatch(e -> e.name().equalsIgnoreCase(s));
            return new EnumValue<>(this, put(path, clazz, defaultValue::name, ok), () -> defaultValue, clazz);
        }

        /** A value that must be one of the acceptable ones. */
        public <T> ConfigValue<T> defineInList(String path, T defaultValue, java.util.Collection<? extends T> acceptableValues) {
            return define(path, defaultValue, o -> o != null && acceptableValues.contains(o));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            // These range tests accept any Number in range, and for an int any whole number such
            // as 5.0. Forge's ranges first require the exact boxed type, so a value Forge would
            // rewrite is kept here.
            return new DoubleValue(this, put(path, Double.class, () -> defaultValue, o -> o instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max), () -> defaultValue);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return new IntValue(this, put(path, Integer.class, () -> defaultValue, o -> o instanceof Number n && n.doubleValue() == n.intValue() && n.intValue() >= min && n.intValue() <= max), () -> defaultValue);
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return new LongValue(this, put(path, Long.class, () -> defaultValue, o -> o instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min && n.longValue() <= max), () -> defaultValue);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            Supplier<List<? extends T>> d = () -> defaultValue;
            // Forge corrects a list by dropping only the elements that fail, while this stub
            // replaces the whole list with the default.
            return new ConfigValue<>(this, put(path, List.class, d, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)), d);
        }

    public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
        return defineList(String.join(".", path), defaultSupplier.get(), elementValidator);
    }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, defaultValue, elementValidator);
        }

        public Builder pop() { return pop(1); }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(split(path));
            if (comment != null) { levelComments.put(List.copyOf(currentPath), comment); comment = null; }
            return this;
        }

        /** Stores the value's spec at its full path and takes the pending comment; returns the full path. */
        private List<String> put(String path, Class<?> clazz, Supplier<?> defaultSupplier, Predicate<Object> validator) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            storage.set(full, new ValueSpec(defaultSupplier, validator, comment, clazz));
            comment = null;
            return List.copyOf(full);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private T cachedValue;
        private final Supplier<T> defaultSupplier;
        final List<String> path;
        ForgeConfigSpec spec;

        ConfigValue(Builder parent, List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
            parent.values.add(this);
        }

        public void clearCache() { cachedValue = null; }

        @Override
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            if (spec.childConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
            if (cachedValue == null) cachedValue = getRaw(spec.childConfig, path, defaultSupplier);
            return cachedValue;
        }

        public T getDefault() { return defaultSupplier.get(); }

        public List<String> getPath() { return path; }

        protected T getRaw(Config config, List<String> path, Supplier<T> defaultSupplier) {
            T value = config.get(path);
            return value == null ? defaultSupplier.get() : value;
        }

        public void save() { spec.save(); }

        public void set(T value) {
            spec.childConfig.set(path, value instanceof Enum<?> e ? e.name() : value);
            cachedValue = value;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder parent, List<String> path, Supplier<Double> defaultSupplier) { super(parent, path, defaultSupplier); }

        @Override
        protected Double getRaw(Config config, List<String> path, Supplier<Double> defaultSupplier) {
            Number n = config.get(path);
            return n == null ? defaultSupplier.get() : n.doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(Builder parent, List<String> path, Supplier<T> defaultSupplier, Class<T> clazz) {
            super(parent, path, defaultSupplier);
            this.clazz = clazz;
        }

        @Override
        protected T getRaw(Config config, List<String> path, Supplier<T> defaultSupplier) {
            Object raw = config.get(path);
            if (clazz.isInstance(raw)) return clazz.cast(raw);
            for (T e : clazz.getEnumConstants()) if (e.name().equalsIgnoreCase(String.valueOf(raw))) return e;
            return defaultSupplier.get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder parent, List<String> path, Supplier<Integer> defaultSupplier) { super(parent, path, defaultSupplier); }

        @Override
        protected Integer getRaw(Config config, List<String> path, Supplier<Integer> defaultSupplier) {
            Number n = config.get(path);
            return n == null ? defaultSupplier.get() : n.intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(Builder parent, List<String> path, Supplier<Long> defaultSupplier) { super(parent, path, defaultSupplier); }

        @Override
        protected Long getRaw(Config config, List<String> path, Supplier<Long> defaultSupplier) {
            Number n = config.get(path);
            return n == null ? defaultSupplier.get() : n.longValue();
        }
    }

    /** One value's rules: its default, what it accepts, its comment. */
    public static class ValueSpec {
        private final Class<?> clazz;
        private final String comment;
        private final Supplier<?> supplier;
        private final Predicate<Object> validator;

        ValueSpec(Supplier<?> supplier, Predicate<Object> validator, String comment, Class<?> clazz) {
            this.supplier = supplier;
            this.validator = validator;
            this.comment = comment;
            this.clazz = clazz;
        }

        /**
         * This always returns the default. Forge clamps an out-of-range number to the nearest
         * bound instead, so 1.5 against a maximum of 1.0 gives 1.0 there but the default in this
         * stub.
         */
        public Object correct(Object value) { return getDefault(); }

        public Class<?> getClazz() { return clazz; }

        public String getComment() { return comment; }

        public Object getDefault() { return supplier.get(); }

        public boolean test(Object value) { return validator.test(value); }
    }
}

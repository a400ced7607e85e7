// Stand-in for the library activitystarter (not served by any registry here), written from the
// callers in this tree: only the members they use.
package activitystarter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Fills and saves the @Arg fields of an activity by reflection. Each field's key is
 * "&lt;package of its class&gt;.&lt;field name&gt;StarterKey", the key the generated starters
 * put into the intent.
 */
public final class ActivityStarter {

    private ActivityStarter() {
    }

    /**
     * Sets each @Arg field from the saved state when it holds the key, else from the intent's
     * extras when they hold it; otherwise the field is left alone.
     */
    public static void fill(Activity activity, Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        Bundle extras = intent != null ? intent.getExtras() : null;
        for (Class<?> type = activity.getClass(); type != null && type != Activity.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Arg.class) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String key = keyOf(field);
                Bundle source = null;
                if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
                    source = savedInstanceState;
                } else if (extras != null && extras.containsKey(key)) {
                    source = extras;
                }
                if (source != null) {
                    setField(activity, field, source.get(key));
                }
            }
        }
    }

    /**
     * Puts each non-null @Arg field into the state under its key.
     */
    public static void save(Activity activity, Bundle outState) {
        for (Class<?> type = activity.getClass(); type != null && type != Activity.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.isAnnotationPresent(Arg.class) || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    put(outState, keyOf(field), field.get(activity));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot read @Arg field " + field.getName(), e);
                }
            }
        }
    }

    private static String keyOf(Field field) {
        return field.getDeclaringClass().getPackage().getName() + "." + field.getName() + "StarterKey";
    }

    private static void setField(Object target, Field field, Object value) {
        try {
            field.setAccessible(true);
            if (value == null && field.getType().isPrimitive()) {
                return;
            }
            field.set(target, value);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new IllegalStateException("cannot set @Arg field " + field.getName(), e);
        }
    }

    private static void put(Bundle bundle, String key, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof String) {
            bundle.putString(key, (String) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Double) {
            bundle.putDouble(key, (Double) value);
        } else if (value instanceof Float) {
            bundle.putFloat(key, (Float) value);
        } else if (value instanceof Short) {
            bundle.putShort(key, (Short) value);
        } else if (value instanceof Byte) {
            bundle.putByte(key, (Byte) value);
        } else if (value instanceof Character) {
            bundle.putChar(key, (Character) value);
        } else if (value instanceof CharSequence) {
            bundle.putCharSequence(key, (CharSequence) value);
        } else if (value instanceof Parcelable) {
            bundle.putParcelable(key, (Parcelable) value);
        } else if (value instanceof Serializable) {
            bundle.putSerializable(key, (Serializable) value);
        } else {
            throw new IllegalArgumentException("@Arg field of unsupported type " + value.getClass());
        }
    }
}

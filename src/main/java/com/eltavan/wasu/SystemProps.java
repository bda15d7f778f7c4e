/*
 * Wraps native system-property access in the "webwasu" library, which the static initializer loads
 * when the class is first used. Every getter and set checks the key length before calling into
 * native code, and set also checks the value length. The checks reject input but do not change it.
 */
package com.eltavan.wasu;

public class SystemProps {
        /**
         * The exception messages below hard-code 128 and 1024, so they must be edited together
         * with these limits.
         */
        public static final int PROP_NAME_MAX = 128;
        public static final int PROP_VALUE_MAX = 1024;

        static {
            System.loadLibrary("webwasu");
        }
        public static String get(String key) {
            // Length is counted in UTF-16 chars, so a 129-char key throws; a null key throws
            // NullPointerException here, before native code runs.
            if (key.length() > PROP_NAME_MAX) {
                throw new IllegalArgumentException("key.length > 128");
            }
            return native_prop_get_string(key);
        }

         public static int getInt(String key, int def) {
            if (key.length() > PROP_NAME_MAX) {
                throw new IllegalArgumentException("key.length > 128");
            }
            return native_prop_get_int(key, def);
        }

         public static long getLong(String key, long def) {
            if (key.length() > PROP_NAME_MAX) {
                throw new IllegalArgumentException("key.length > 128");
            }
            return native_prop_get_long(key, def);
        }

        public static boolean getBoolean(String key, boolean def) {
            if (key.length() > PROP_NAME_MAX) {
                throw new IllegalArgumentException("key.length > 128");
            }
            return native_prop_get_boolean(key, def);
        }
        
         public static void set(String key, String val) {
            if (key.length() > PROP_NAME_MAX) {
                throw new IllegalArgumentException("key.length > 128");
            }
            // A null value skips the length check and reaches native_prop_set unchanged.
            if (val != null && val.length() > PROP_VALUE_MAX) {
                throw new IllegalArgumentException("val.length > 1024");
            }
            native_prop_set(key, val);
        }

         private static native String native_prop_get_string(String key);
         private static native int native_prop_get_int(String key, int def);
         private static native long native_prop_get_long(String key, long def);
         private static native boolean native_prop_get_boolean(String key, boolean def);
         private static native void native_prop_set(String key, String val);

}

/* libwebwasu: SystemProps' natives over the device's property store. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <cutils/properties.h>

/* Reads key into value; answers its length, 0 when unset. */
static int get(JNIEnv *env, jstring key, char *value)
{
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	int len = property_get(k, value, "");
	(*env)->ReleaseStringUTFChars(env, key, k);
	return len;
}

/* Parses the whole of value as a number; answers 0 when it is no number. */
static int parse(const char *value, jlong *out)
{
	char *end;
	*out = strtoll(value, &end, 0);
	return end != value && *end == '\0';
}

JNIEXPORT jstring JNICALL
Java_com_eltavan_wasu_SystemProps_native_1prop_1get_1string(JNIEnv *env, jclass clazz, jstring key)
{
	char value[PROPERTY_VALUE_MAX];
	return get(env, key, value) > 0 ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jint JNICALL
Java_com_eltavan_wasu_SystemProps_native_1prop_1get_1int(JNIEnv *env, jclass clazz, jstring key, jint def)
{
	char value[PROPERTY_VALUE_MAX];
	jlong v;
	return get(env, key, value) > 0 && parse(value, &v) && v == (jint) v ? (jint) v : def;
}

JNIEXPORT jlong JNICALL
Java_com_eltavan_wasu_SystemProps_native_1prop_1get_1long(JNIEnv *env, jclass clazz, jstring key, jlong def)
{
	char value[PROPERTY_VALUE_MAX];
	jlong v;
	return get(env, key, value) > 0 && parse(value, &v) ? v : def;
}

JNIEXPORT jboolean JNICALL
Java_com_eltavan_wasu_SystemProps_native_1prop_1get_1boolean(JNIEnv *env, jclass clazz, jstring key, jboolean def)
{
	static const char *yes[] = { "1", "y", "yes", "on", "true" };
	static const char *no[] = { "0", "n", "no", "off", "false" };
	char value[PROPERTY_VALUE_MAX];
	int i;
	get(env, key, value);
	for (i = 0; i < 5; i++) {
		if (strcmp(value, yes[i]) == 0)
			return JNI_TRUE;
		if (strcmp(value, no[i]) == 0)
			return JNI_FALSE;
	}
	return def;
}

JNIEXPORT void JNICALL
Java_com_eltavan_wasu_SystemProps_native_1prop_1set(JNIEnv *env, jclass clazz, jstring key, jstring val)
{
	const char *k = (*env)->GetStringUTFChars(env, key, NULL);
	const char *v = val ? (*env)->GetStringUTFChars(env, val, NULL) : NULL;
	property_set(k, v ? v : "");
	if (v)
		(*env)->ReleaseStringUTFChars(env, val, v);
	(*env)->ReleaseStringUTFChars(env, key, k);
}

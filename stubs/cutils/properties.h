/* Stand-in for the device's cutils/properties.h: the property store of the TV's system,
 * here a small in-memory table (stubs/properties.c). Sizes count the closing NUL, so
 * that SystemProps' 128-character keys and 1024-character values fit. */
#ifndef CUTILS_PROPERTIES_H
#define CUTILS_PROPERTIES_H

#define PROPERTY_KEY_MAX 129
#define PROPERTY_VALUE_MAX 1025

/* Copies key's value, or default_value when it is unset, into value; answers its length. */
int property_get(const char *key, char *value, const char *default_value);
/* Sets key to value; answers 0, or -1 when it does not fit. */
int property_set(const char *key, const char *value);

#endif

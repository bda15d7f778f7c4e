/* Stand-in for the device's property store behind cutils/properties.h: an in-memory table,
 * linked into libwebwasu by the build here. */
#include <pthread.h>
#include <string.h>
#include "cutils/properties.h"

#define PROPERTY_COUNT 256

static struct {
	char key[PROPERTY_KEY_MAX];
	char value[PROPERTY_VALUE_MAX];
} table[PROPERTY_COUNT];
static int count;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int find(const char *key)
{
	int i;
	for (i = 0; i < count; i++)
		if (strcmp(table[i].key, key) == 0)
			return i;
	return -1;
}

int property_get(const char *key, char *value, const char *default_value)
{
	const char *v;
	int i;
	pthread_mutex_lock(&lock);
	i = find(key);
	v = i >= 0 && table[i].value[0] ? table[i].value : default_value;
	strncpy(value, v ? v : "", PROPERTY_VALUE_MAX - 1);
	value[PROPERTY_VALUE_MAX - 1] = '\0';
	pthread_mutex_unlock(&lock);
	return strlen(value);
}

int property_set(const char *key, const char *value)
{
	int i;
	if (strlen(key) >= PROPERTY_KEY_MAX || strlen(value) >= PROPERTY_VALUE_MAX)
		return -1;
	pthread_mutex_lock(&lock);
	i = find(key);
	if (i < 0 && count < PROPERTY_COUNT) {
		i = count++;
		strcpy(table[i].key, key);
	}
	if (i >= 0)
		strcpy(table[i].value, value);
	pthread_mutex_unlock(&lock);
	return i >= 0 ? 0 : -1;
}

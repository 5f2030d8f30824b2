/* liblocale: the language table (ISO names, code pages, writing direction) and case folding. */
#include "locale.h"

#include <stdlib.h>
#include <string.h>

struct lang_info { int id; const char *iso; int codepage; int rtl; };

/* Ids are the eLang values of the Java side. */
static const struct lang_info langs[] = {
	{ 0x01, "ar", 1256, 1 }, { 0x02, "bg", 1251, 0 }, { 0x05, "cs", 1250, 0 },
	{ 0x06, "da", 1252, 0 }, { 0x07, "de", 1252, 0 }, { 0x08, "el", 1253, 0 },
	{ 0x09, "en", 1252, 0 }, { 0x0A, "es", 1252, 0 }, { 0x0B, "fi", 1252, 0 },
	{ 0x0C, "fr", 1252, 0 }, { 0x0D, "he", 1255, 1 }, { 0x0E, "hu", 1250, 0 },
	{ 0x10, "it", 1252, 0 }, { 0x13, "nl", 1252, 0 }, { 0x14, "no", 1252, 0 },
	{ 0x15, "pl", 1250, 0 }, { 0x16, "pt", 1252, 0 }, { 0x19, "ru", 1251, 0 },
	{ 0x1D, "sv", 1252, 0 }, { 0x1F, "tr", 1254, 0 }, { 0x22, "uk", 1251, 0 },
	{ 0x29, "fa", 1256, 1 },
};

static const struct lang_info *find_lang(int id)
{
	for (size_t i = 0; i < sizeof(langs) / sizeof(langs[0]); ++i)
		if (langs[i].id == id)
			return &langs[i];
	return NULL;
}

const char *loc_iso(int lang)
{
	const struct lang_info *l = find_lang(lang);
	return l ? l->iso : "";
}

int loc_id(const char *iso)
{
	for (size_t i = 0; i < sizeof(langs) / sizeof(langs[0]); ++i)
		if (strcmp(langs[i].iso, iso) == 0)
			return langs[i].id;
	return 0;
}

int loc_codepage(int lang)
{
	const struct lang_info *l = find_lang(lang);
	return l ? l->codepage : 1252;
}

int loc_rtl(int lang)
{
	const struct lang_info *l = find_lang(lang);
	return l ? l->rtl : 0;
}

static unsigned fold(unsigned c)
{
	if ((c >= 'A' && c <= 'Z') || (c >= 0xC0 && c <= 0xDE && c != 0xD7) || (c >= 0x410 && c <= 0x42F))
		return c + 32;
	if (c >= 0x400 && c <= 0x40F)
		return c + 80;
	if (c >= 0x391 && c <= 0x3AB && c != 0x3A2)
		return c + 32;
	return c;
}

char *loc_fold_utf8(const char *in)
{
	size_t n = strlen(in);
	char *out = malloc(n + 1);
	const unsigned char *p = (const unsigned char *)in;
	char *q = out;
	while (*p) {
		unsigned c;
		int len;
		if (*p < 0x80) { c = *p; len = 1; }
		else if ((*p & 0xE0) == 0xC0 && p[1]) { c = ((p[0] & 0x1F) << 6) | (p[1] & 0x3F); len = 2; }
		else { /* three- and four-byte forms have no case here */
			len = (*p & 0xF0) == 0xE0 ? 3 : (*p & 0xF8) == 0xF0 ? 4 : 1;
			for (int k = 0; k < len && *p; ++k)
				*q++ = (char)*p++;
			continue;
		}
		c = fold(c);
		if (c < 0x80)
			*q++ = (char)c;
		else {
			*q++ = (char)(0xC0 | (c >> 6));
			*q++ = (char)(0x80 | (c & 0x3F));
		}
		p += len;
	}
	*q = 0;
	return out;
}

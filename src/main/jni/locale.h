/* liblocale: the language table (ISO names, code pages, writing direction) and case folding. */
#ifndef UT_LOCALE_H
#define UT_LOCALE_H

#include <stddef.h>

const char *loc_iso(int lang);
int loc_id(const char *iso);
int loc_codepage(int lang);
int loc_rtl(int lang);
/* Writes the lower-case form of a UTF-8 string; returns a new string to free. */
char *loc_fold_utf8(const char *in);

#endif

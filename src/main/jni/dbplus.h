/* libdbplus: the word store. Reads the multilingual word list, keeps each language's sorted
 * headword list and searches it. Side 0 is the pair's first language, side 1 the second. */
#ifndef UT_DBPLUS_H
#define UT_DBPLUS_H

#include <stddef.h>

typedef struct {
	char *text, *ipa, *roman;
	int gender;  /* index into the gender table "", m, n, f, mn, ... */
	int entry;   /* index of the word in its language's sorted list */
} dbp_word;

int dbp_load(const char *data, size_t len);
void dbp_free(void);
int dbp_has_lang(int lang);
int dbp_set_pair(int lang1, int lang2);
int dbp_lang(int side);
int dbp_count(int side);
const char *dbp_entry(int side, int i);
int dbp_find(int side, const char *s, int exact);
int dbp_spell(int side, const char *s, int *out, int max);
int dbp_partial(int side, const char *s, int *out, int max);
int dbp_pos_count(void);
const char *dbp_pos(int i);
/* The places where entry i of a side stands: each one a concept and the word there. */
int dbp_occurrences(int side, int i);
const dbp_word *dbp_occurrence(int side, int i, int k, int *concept);
int dbp_concept_pos(int concept);
/* The words of a concept in the language of a side. */
int dbp_concept_words(int concept, int side, const dbp_word **out, int max);

#endif

/* libdbplus: the word store.
 *
 * The word list is UTF-8 text, one concept a line:
 *   @langs <eLang id>...            the languages, one column each
 *   @pos <name>...                  the parts of speech
 *   <pos> TAB <column> TAB ...      a concept; a column holds its words in that language,
 *                                   separated by '|', each "word;ipa;romanisation;gender"
 *                                   (trailing parts may be left out; an empty column means
 *                                   the language has no word for the concept)
 * Lines starting with '#' are comments. */
#include "dbplus.h"
#include "locale.h"

#include <stdlib.h>
#include <string.h>

#define MAX_LANGS 16
#define MAX_POS 32

static const char *genders[] = { "", "m", "n", "f", "mn", "mf", "nf", "pl", "mpl", "npl", "fpl", "mfpl", "mnpl", "nfpl" };

typedef struct { int concept; dbp_word *word; } occurrence;

typedef struct {
	char *text, *key;  /* key: the folded form that orders and finds the entry */
	occurrence *occ;
	int nocc;
} entry;

typedef struct {
	int pos;
	dbp_word *words[MAX_LANGS];
	int nwords[MAX_LANGS];
} concept;

static int lang_ids[MAX_LANGS], nlangs;
static char *pos_names[MAX_POS];
static int npos;
static concept *concepts;
static int nconcepts;
static entry *entries[MAX_LANGS];
static int nentries[MAX_LANGS];
static int pair[2] = { -1, -1 };

static char *dup_range(const char *s, size_t n)
{
	char *r = malloc(n + 1);
	memcpy(r, s, n);
	r[n] = 0;
	return r;
}

void dbp_free(void)
{
	for (int c = 0; c < nconcepts; ++c)
		for (int l = 0; l < nlangs; ++l) {
			for (int w = 0; w < concepts[c].nwords[l]; ++w) {
				free(concepts[c].words[l][w].text);
				free(concepts[c].words[l][w].ipa);
				free(concepts[c].words[l][w].roman);
			}
			free(concepts[c].words[l]);
		}
	free(concepts);
	concepts = NULL;
	nconcepts = 0;
	for (int l = 0; l < nlangs; ++l) {
		for (int e = 0; e < nentries[l]; ++e) {
			free(entries[l][e].key);
			free(entries[l][e].occ);
		}
		free(entries[l]);
		entries[l] = NULL;
		nentries[l] = 0;
	}
	for (int p = 0; p < npos; ++p)
		free(pos_names[p]);
	npos = nlangs = 0;
	pair[0] = pair[1] = -1;
}

/* Splits s at sep into at most max parts, in place. */
static int split(char *s, char sep, char **parts, int max)
{
	int n = 0;
	parts[n++] = s;
	for (char *p = s; *p && n < max; ++p)
		if (*p == sep) {
			*p = 0;
			parts[n++] = p + 1;
		}
	return n;
}

static int gender_index(const char *g)
{
	for (size_t i = 0; i < sizeof(genders) / sizeof(genders[0]); ++i)
		if (strcmp(genders[i], g) == 0)
			return (int)i;
	return 0;
}

static void parse_column(concept *c, int l, char *col)
{
	char *words[64];
	if (*col == 0)
		return;
	int n = split(col, '|', words, 64);
	c->words[l] = calloc(n, sizeof(dbp_word));
	for (int w = 0; w < n; ++w) {
		char *f[4] = { "", "", "", "" };
		split(words[w], ';', f, 4);
		dbp_word *dw = &c->words[l][c->nwords[l]++];
		dw->text = strdup(f[0]);
		dw->ipa = strdup(f[1]);
		dw->roman = strdup(f[2]);
		dw->gender = gender_index(f[3]);
	}
}

static int cmp_entry(const void *a, const void *b)
{
	const entry *x = a, *y = b;
	int r = strcmp(x->key, y->key);
	return r ? r : strcmp(x->text, y->text);
}

/* Gathers each language's distinct headwords, sorts them and links every word to its entry. */
static void build_entries(int l)
{
	entry *list = calloc(1, sizeof(entry));
	int n = 0;
	for (int c = 0; c < nconcepts; ++c)
		for (int w = 0; w < concepts[c].nwords[l]; ++w) {
			dbp_word *dw = &concepts[c].words[l][w];
			int e;
			for (e = 0; e < n && strcmp(list[e].text, dw->text) != 0; ++e)
				;
			if (e == n) {
				list = realloc(list, (n + 1) * sizeof(entry));
				list[n].text = dw->text;
				list[n].key = loc_fold_utf8(dw->text);
				list[n].occ = NULL;
				list[n].nocc = 0;
				++n;
			}
			list[e].occ = realloc(list[e].occ, (list[e].nocc + 1) * sizeof(occurrence));
			list[e].occ[list[e].nocc].concept = c;
			list[e].occ[list[e].nocc].word = dw;
			list[e].nocc++;
		}
	qsort(list, n, sizeof(entry), cmp_entry);
	for (int e = 0; e < n; ++e)
		for (int k = 0; k < list[e].nocc; ++k)
			list[e].occ[k].word->entry = e;
	entries[l] = list;
	nentries[l] = n;
}

int dbp_load(const char *data, size_t len)
{
	dbp_free();
	char *text = dup_range(data, len);
	char *line = text;
	while (line && *line) {
		char *next = strchr(line, '\n');
		if (next)
			*next++ = 0;
		size_t ll = strlen(line);
		if (ll && line[ll - 1] == '\r')
			line[ll - 1] = 0;
		char *f[MAX_LANGS + 1];
		if (*line == 0 || *line == '#') {
			;
		} else if (strncmp(line, "@langs\t", 7) == 0) {
			int n = split(line + 7, '\t', f, MAX_LANGS);
			for (nlangs = 0; nlangs < n; ++nlangs)
				lang_ids[nlangs] = atoi(f[nlangs]);
		} else if (strncmp(line, "@pos\t", 5) == 0) {
			int n = split(line + 5, '\t', f, MAX_POS);
			for (npos = 0; npos < n; ++npos)
				pos_names[npos] = strdup(f[npos]);
		} else {
			int n = split(line, '\t', f, MAX_LANGS + 1);
			concepts = realloc(concepts, (nconcepts + 1) * sizeof(concept));
			concept *c = &concepts[nconcepts++];
			memset(c, 0, sizeof(*c));
			c->pos = -1;
			for (int p = 0; p < npos; ++p)
				if (strcmp(pos_names[p], f[0]) == 0)
					c->pos = p;
			for (int l = 0; l < nlangs && l + 1 < n; ++l)
				parse_column(c, l, f[l + 1]);
		}
		line = next;
	}
	free(text);
	for (int l = 0; l < nlangs; ++l)
		build_entries(l);
	return nlangs >= 2 && nconcepts > 0 ? 0 : -1;
}

int dbp_has_lang(int lang)
{
	for (int l = 0; l < nlangs; ++l)
		if (lang_ids[l] == lang)
			return l;
	return -1;
}

int dbp_set_pair(int lang1, int lang2)
{
	int c1 = dbp_has_lang(lang1), c2 = dbp_has_lang(lang2);
	if (c1 < 0 || c2 < 0 || c1 == c2)
		return -1;
	pair[0] = c1;
	pair[1] = c2;
	return 0;
}

int dbp_lang(int side)
{
	return pair[side] < 0 ? 0 : lang_ids[pair[side]];
}

int dbp_count(int side)
{
	return pair[side] < 0 ? 0 : nentries[pair[side]];
}

const char *dbp_entry(int side, int i)
{
	return i >= 0 && i < dbp_count(side) ? entries[pair[side]][i].text : NULL;
}

/* First entry whose key is not below the folded text. */
static int lower_bound(int side, const char *key)
{
	int lo = 0, hi = dbp_count(side);
	while (lo < hi) {
		int mid = (lo + hi) / 2;
		if (strcmp(entries[pair[side]][mid].key, key) < 0)
			lo = mid + 1;
		else
			hi = mid;
	}
	return lo;
}

int dbp_find(int side, const char *s, int exact)
{
	int n = dbp_count(side);
	if (n == 0)
		return -1;
	char *key = loc_fold_utf8(s);
	int i = lower_bound(side, key);
	int found = i < n && strcmp(entries[pair[side]][i].key, key) == 0;
	free(key);
	if (exact)
		return found ? i : -1;
	return i < n ? i : n - 1;
}

/* Edit distance between two UTF-8 strings, counted in code points. */
static int distance(const char *a, const char *b)
{
	unsigned ca[128], cb[128];
	int na = 0, nb = 0;
	for (const unsigned char *p = (const unsigned char *)a; *p && na < 128; ++p)
		if ((*p & 0xC0) != 0x80)
			ca[na++] = *p;
		else
			ca[na - 1] = (ca[na - 1] << 8) | *p;
	for (const unsigned char *p = (const unsigned char *)b; *p && nb < 128; ++p)
		if ((*p & 0xC0) != 0x80)
			cb[nb++] = *p;
		else
			cb[nb - 1] = (cb[nb - 1] << 8) | *p;
	int row[129];
	for (int j = 0; j <= nb; ++j)
		row[j] = j;
	for (int i = 1; i <= na; ++i) {
		int diag = row[0];
		row[0] = i;
		for (int j = 1; j <= nb; ++j) {
			int up = row[j];
			int best = diag + (ca[i - 1] != cb[j - 1]);
			if (up + 1 < best)
				best = up + 1;
			if (row[j - 1] + 1 < best)
				best = row[j - 1] + 1;
			row[j] = best;
			diag = up;
		}
	}
	return row[nb];
}

static int contains(const int *out, int n, int v)
{
	for (int i = 0; i < n; ++i)
		if (out[i] == v)
			return 1;
	return 0;
}

/* The exact entry, then the entries that start with the text, then those one or two edits away;
 * when there are none, the entries either side of the place where the text would stand. */
int dbp_spell(int side, const char *s, int *out, int max)
{
	int n = 0, count = dbp_count(side);
	if (count == 0 || *s == 0)
		return 0;
	char *key = loc_fold_utf8(s);
	size_t klen = strlen(key);
	for (int i = lower_bound(side, key); i < count && n < max; ++i) {
		if (strncmp(entries[pair[side]][i].key, key, klen) != 0)
			break;
		out[n++] = i;
	}
	for (int d = 1; d <= 2 && n < max; ++d)
		for (int i = 0; i < count && n < max; ++i)
			if (!contains(out, n, i) && distance(entries[pair[side]][i].key, key) == d)
				out[n++] = i;
	if (n == 0) {
		int i = lower_bound(side, key);
		if (i > 0)
			out[n++] = i - 1;
		if (i < count && n < max)
			out[n++] = i;
	}
	free(key);
	return n;
}

int dbp_partial(int side, const char *s, int *out, int max)
{
	int n = 0, count = dbp_count(side);
	char *key = loc_fold_utf8(s);
	for (int i = 0; i < count && n < max; ++i)
		if (strstr(entries[pair[side]][i].key, key))
			out[n++] = i;
	free(key);
	return n;
}

int dbp_pos_count(void)
{
	return npos;
}

const char *dbp_pos(int i)
{
	return i >= 0 && i < npos ? pos_names[i] : "";
}

int dbp_occurrences(int side, int i)
{
	return i >= 0 && i < dbp_count(side) ? entries[pair[side]][i].nocc : 0;
}

const dbp_word *dbp_occurrence(int side, int i, int k, int *concept)
{
	occurrence *o = &entries[pair[side]][i].occ[k];
	*concept = o->concept;
	return o->word;
}

int dbp_concept_pos(int concept)
{
	return concepts[concept].pos;
}

int dbp_concept_words(int concept, int side, const dbp_word **out, int max)
{
	int l = pair[side], n = 0;
	for (int w = 0; w < concepts[concept].nwords[l] && n < max; ++w)
		out[n++] = &concepts[concept].words[l][w];
	return n;
}

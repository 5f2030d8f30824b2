/* libut-jni: the native methods of com.jaldeno.ut.Dictionary over the word store (libdbplus),
 * the language table (liblocale), speech (libtts) and AMR-WB decoding (libamr). */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "amr.h"
#include "dbplus.h"
#include "locale.h"
#include "tts.h"

#define WORDS_FILE "ut_words.txt"
#define MAX_RESULTS 64
#define MAX_WORDS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
#define LOCKED(type, expr) { pthread_mutex_lock(&lock); type r_ = (expr); pthread_mutex_unlock(&lock); return r_; }
#define FN(name) Java_com_jaldeno_ut_Dictionary_##name

static int side(jboolean reverse) { return reverse ? 1 : 0; }

static jstring new_string(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s ? s : "");
}

static jintArray new_ints(JNIEnv *env, const int *v, int n)
{
	if (n <= 0)
		return NULL;
	jintArray a = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, a, 0, n, v);
	return a;
}

static jshortArray new_shorts(JNIEnv *env, short *v, int n)
{
	jshortArray a = NULL;
	if (v && n > 0) {
		a = (*env)->NewShortArray(env, n);
		(*env)->SetShortArrayRegion(env, a, 0, n, v);
	}
	free(v);
	return a;
}

/* The word list: a file of that name in dictBase when there is one, else the asset through
 * Dictionary.getData. */
static int load_words(JNIEnv *env, jobject self, const char *base)
{
	char path[1024];
	snprintf(path, sizeof(path), "%s/%s", base, WORDS_FILE);
	FILE *f = fopen(path, "rb");
	if (f) {
		fseek(f, 0, SEEK_END);
		long len = ftell(f);
		fseek(f, 0, SEEK_SET);
		char *data = malloc(len + 1);
		size_t got = fread(data, 1, len, f);
		fclose(f);
		int rc = dbp_load(data, got);
		free(data);
		return rc;
	}
	jclass cls = (*env)->GetObjectClass(env, self);
	jmethodID getData = (*env)->GetMethodID(env, cls, "getData", "(Ljava/lang/String;)[B");
	jbyteArray bytes = (*env)->CallObjectMethod(env, self, getData, (*env)->NewStringUTF(env, WORDS_FILE));
	if (bytes == NULL)
		return -1;
	jsize len = (*env)->GetArrayLength(env, bytes);
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	int rc = dbp_load((const char *)data, len);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
	return rc;
}

JNIEXPORT jboolean JNICALL FN(init)(JNIEnv *env, jobject self, jstring apk, jstring dictBase, jstring dictKeys,
		jint l1, jint l2, jstring ttsExt)
{
	(void)apk; (void)dictKeys; (void)ttsExt;
	const char *base = (*env)->GetStringUTFChars(env, dictBase, NULL);
	pthread_mutex_lock(&lock);
	int ok = load_words(env, self, base) == 0 && dbp_set_pair(l1, l2) == 0;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, dictBase, base);
	return ok;
}

JNIEXPORT void JNICALL FN(release)(JNIEnv *env, jobject self)
{
	(void)env; (void)self;
	pthread_mutex_lock(&lock);
	dbp_free();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(setDict)(JNIEnv *env, jobject self, jint l1, jint l2)
{
	(void)env; (void)self;
	pthread_mutex_lock(&lock);
	dbp_set_pair(l1, l2);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(NgetLanguageCode)(JNIEnv *env, jobject self, jboolean reverse)
{
	(void)env; (void)self;
	LOCKED(jint, dbp_lang(side(reverse)))
}

JNIEXPORT jlong JNICALL FN(getCount)(JNIEnv *env, jobject self, jboolean reverse)
{
	(void)env; (void)self;
	LOCKED(jlong, dbp_count(side(reverse)))
}

JNIEXPORT jstring JNICALL FN(getEntry)(JNIEnv *env, jobject self, jint i, jboolean reverse)
{
	(void)self;
	pthread_mutex_lock(&lock);
	const char *s = dbp_entry(side(reverse), i);
	jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jstring JNICALL FN(GetTTSWord)(JNIEnv *env, jobject self, jint i, jboolean reverse)
{
	return FN(getEntry)(env, self, i, reverse);
}

JNIEXPORT jint JNICALL FN(find)(JNIEnv *env, jobject self, jstring s, jboolean bExact, jboolean bExactSeek)
{
	(void)self;
	const char *text = (*env)->GetStringUTFChars(env, s, NULL);
	pthread_mutex_lock(&lock);
	int r = dbp_find(side(bExactSeek), text, bExact);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, s, text);
	return r;
}

JNIEXPORT jintArray JNICALL FN(spell)(JNIEnv *env, jobject self, jstring s)
{
	(void)self;
	int out[MAX_RESULTS];
	const char *text = (*env)->GetStringUTFChars(env, s, NULL);
	pthread_mutex_lock(&lock);
	int n = dbp_spell(0, text, out, MAX_RESULTS);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, s, text);
	return new_ints(env, out, n);
}

JNIEXPORT jintArray JNICALL FN(partialSearch)(JNIEnv *env, jobject self, jstring s, jint max)
{
	(void)self;
	int *out = malloc((max > 0 ? max : 1) * sizeof(int));
	const char *text = (*env)->GetStringUTFChars(env, s, NULL);
	pthread_mutex_lock(&lock);
	int n = dbp_partial(0, text, out, max);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, s, text);
	jintArray r = new_ints(env, out, n);
	free(out);
	return r;
}

JNIEXPORT jstring JNICALL FN(getPOF)(JNIEnv *env, jobject self, jint i)
{
	(void)self;
	pthread_mutex_lock(&lock);
	jstring r = new_string(env, dbp_pos(i));
	pthread_mutex_unlock(&lock);
	return r;
}

static jobject new_object(JNIEnv *env, const char *cls_name, jclass *cls)
{
	*cls = (*env)->FindClass(env, cls_name);
	return (*env)->NewObject(env, *cls, (*env)->GetMethodID(env, *cls, "<init>", "()V"));
}

static void set_int(JNIEnv *env, jobject o, jclass c, const char *name, int v)
{
	(*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, name, "I"), v);
}

static void set_str(JNIEnv *env, jobject o, jclass c, const char *name, const char *v)
{
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, name, "Ljava/lang/String;"), new_string(env, v));
}

static void set_obj(JNIEnv *env, jobject o, jclass c, const char *name, const char *sig, jobject v)
{
	(*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, name, sig), v);
}

/* One meaning: the part of speech, the headword's gender there and the concept's words in the
 * pair's second language, each linked to its entry in the reverse list. */
static jobject make_meaning(JNIEnv *env, int concept, const dbp_word *head, const dbp_word **words, int n)
{
	jclass pc, tc;
	jobject pe = new_object(env, "com/jaldeno/ut/POSElement", &pc);
	set_int(env, pe, pc, "m_POFS", dbp_concept_pos(concept) + 1);
	set_int(env, pe, pc, "m_Sex", head->gender);
	tc = (*env)->FindClass(env, "com/jaldeno/ut/Translation");
	jobjectArray trans = (*env)->NewObjectArray(env, n, tc, NULL);
	for (int w = 0; w < n; ++w) {
		jobject t = new_object(env, "com/jaldeno/ut/Translation", &tc);
		set_int(env, t, tc, "m_DictId", words[w]->entry);
		set_str(env, t, tc, "m_Translation", words[w]->text);
		set_int(env, t, tc, "m_Sex", words[w]->gender);
		set_int(env, t, tc, "m_RomId", 0);
		set_str(env, t, tc, "m_Romanisation", words[w]->roman);
		(*env)->SetObjectArrayElement(env, trans, w, t);
	}
	set_obj(env, pe, pc, "m_Translations", "[Lcom/jaldeno/ut/Translation;", trans);
	return pe;
}

/* The entry's meanings that have translations, grouped by transcription in the order they
 * first stand. An entry without translations keeps its first transcription with no meaning. */
JNIEXPORT jobject JNICALL FN(translate)(JNIEnv *env, jobject self, jint i)
{
	(void)self;
	pthread_mutex_lock(&lock);
	int nocc = dbp_occurrences(0, i);
	if (nocc == 0) {
		pthread_mutex_unlock(&lock);
		return NULL;
	}
	jclass wc, trc, pc = (*env)->FindClass(env, "com/jaldeno/ut/POSElement");
	jobject rec = new_object(env, "com/jaldeno/ut/WordRecord", &wc);
	int concept;
	const dbp_word *first = dbp_occurrence(0, i, 0, &concept);
	set_str(env, rec, wc, "m_Word", dbp_entry(0, i));
	set_str(env, rec, wc, "m_Roman", first->roman);
	set_int(env, rec, wc, "m_DictId", i);

	const char *ipas[MAX_WORDS];
	int nipa = 0;
	for (int k = 0; k < nocc && nipa < MAX_WORDS; ++k) {
		const dbp_word *w = dbp_occurrence(0, i, k, &concept);
		const dbp_word *words[MAX_WORDS];
		int g;
		if (dbp_concept_words(concept, 1, words, MAX_WORDS) == 0)
			continue;
		for (g = 0; g < nipa && strcmp(ipas[g], w->ipa) != 0; ++g)
			;
		if (g == nipa)
			ipas[nipa++] = w->ipa;
	}
	if (nipa == 0)
		ipas[nipa++] = first->ipa;
	trc = (*env)->FindClass(env, "com/jaldeno/ut/Transcription");
	jobjectArray transcriptions = (*env)->NewObjectArray(env, nipa, trc, NULL);
	for (int g = 0; g < nipa; ++g) {
		jobject meanings[MAX_WORDS];
		int nm = 0;
		for (int k = 0; k < nocc && nm < MAX_WORDS; ++k) {
			const dbp_word *w = dbp_occurrence(0, i, k, &concept);
			const dbp_word *words[MAX_WORDS];
			int n = dbp_concept_words(concept, 1, words, MAX_WORDS);
			if (n > 0 && strcmp(w->ipa, ipas[g]) == 0)
				meanings[nm++] = make_meaning(env, concept, w, words, n);
		}
		jobjectArray arr = (*env)->NewObjectArray(env, nm, pc, NULL);
		for (int m = 0; m < nm; ++m)
			(*env)->SetObjectArrayElement(env, arr, m, meanings[m]);
		jobject t = new_object(env, "com/jaldeno/ut/Transcription", &trc);
		set_str(env, t, trc, "m_Transcription", ipas[g]);
		set_obj(env, t, trc, "m_Meanings", "[Lcom/jaldeno/ut/POSElement;", arr);
		(*env)->SetObjectArrayElement(env, transcriptions, g, t);
	}
	set_obj(env, rec, wc, "m_Transcriptions", "[Lcom/jaldeno/ut/Transcription;", transcriptions);
	pthread_mutex_unlock(&lock);
	return rec;
}

/* Only languages that the word list holds have a short name. */
JNIEXPORT jstring JNICALL FN(GetShortLngName)(JNIEnv *env, jobject self, jint lang)
{
	(void)self;
	pthread_mutex_lock(&lock);
	jstring r = new_string(env, dbp_has_lang(lang) >= 0 ? loc_iso(lang) : "");
	pthread_mutex_unlock(&lock);
	return r;
}

JNIEXPORT jshort JNICALL FN(GetLngId)(JNIEnv *env, jobject self, jstring name)
{
	(void)self;
	const char *iso = (*env)->GetStringUTFChars(env, name, NULL);
	pthread_mutex_lock(&lock);
	int id = loc_id(iso);
	jshort r = (jshort)(dbp_has_lang(id) >= 0 ? id : 0);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, name, iso);
	return r;
}

JNIEXPORT jboolean JNICALL FN(isTTSSupported)(JNIEnv *env, jobject self, jint lang)
{
	(void)env; (void)self;
	return tts_supported(loc_iso(lang));
}

JNIEXPORT jint JNICALL FN(NgetCodePage)(JNIEnv *env, jobject self, jboolean reverse)
{
	(void)env; (void)self;
	LOCKED(jint, loc_codepage(dbp_lang(side(reverse))))
}

JNIEXPORT jboolean JNICALL FN(NisRTL)(JNIEnv *env, jobject self, jint lang)
{
	(void)env; (void)self;
	return loc_rtl(lang);
}

/* A voice bank keeps entry i of a language as record i + 1, with one reading (rom id 0). */
JNIEXPORT jint JNICALL FN(getTVIndex)(JNIEnv *env, jobject self, jint i, jboolean reverse, jlong romId)
{
	(void)env; (void)self;
	LOCKED(jint, i >= 0 && i < dbp_count(side(reverse)) && romId <= 0 ? i + 1 : -1)
}

JNIEXPORT jshortArray JNICALL FN(genTTS)(JNIEnv *env, jobject self, jint i, jboolean reverse)
{
	(void)self;
	char word[512], iso[8];
	pthread_mutex_lock(&lock);
	const char *s = dbp_entry(side(reverse), i);
	snprintf(word, sizeof(word), "%s", s ? s : "");
	snprintf(iso, sizeof(iso), "%s", loc_iso(dbp_lang(side(reverse))));
	pthread_mutex_unlock(&lock);
	int n = 0;
	short *pcm = *word ? tts_synth(iso, word, &n) : NULL;
	return new_shorts(env, pcm, n);
}

JNIEXPORT jshortArray JNICALL FN(genAMR)(JNIEnv *env, jobject self, jbyteArray data)
{
	(void)self;
	if (data == NULL)
		return NULL;
	jsize len = (*env)->GetArrayLength(env, data);
	jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
	int n = 0;
	short *pcm = amr_decode((const unsigned char *)bytes, len, &n);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return new_shorts(env, pcm, n);
}

/* No key is issued for this build: every key is refused. */
JNIEXPORT jboolean JNICALL FN(checkKey)(JNIEnv *env, jobject self, jstring serial)
{
	(void)env; (void)self; (void)serial;
	return JNI_FALSE;
}

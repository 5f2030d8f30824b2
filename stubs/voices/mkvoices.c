/* Makes the voice banks that the stand-in file server hands out: each headword of a language,
 * spoken by espeak-ng, resampled to 16000 Hz and encoded as AMR-WB frames by vo-amrwbenc, under
 * record id entry + 1 (what Dictionary.getTVIndex gives). Run from the project root after a build:
 *   gcc -O2 -Isrc/main/jni -o target/mkvoices stubs/voices/mkvoices.c -Ltarget/native \
 *       -ldbplus -llocale -lespeak-ng -lvo-amrwbenc -Wl,-rpath,target/native
 *   target/mkvoices src/main/assets/ut_words.txt 9 stubs/voices/db_9.amr */
#include <espeak-ng/speak_lib.h>
#include <vo-amrwbenc/enc_if.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "dbplus.h"
#include "locale.h"

static short *pcm;
static int npcm;

static int collect(short *wav, int n, espeak_EVENT *events)
{
	(void)events;
	if (wav && n > 0) {
		pcm = realloc(pcm, (npcm + n) * sizeof(short));
		memcpy(pcm + npcm, wav, n * sizeof(short));
		npcm += n;
	}
	return 0;
}

static void put_int(unsigned char *p, int v)
{
	p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
}

int main(int argc, char **argv)
{
	if (argc != 4)
		return 2;
	FILE *f = fopen(argv[1], "rb");
	static char text[1 << 20];
	size_t len = fread(text, 1, sizeof(text), f);
	fclose(f);
	int lang = atoi(argv[2]);
	dbp_load(text, len);
	dbp_set_pair(lang, lang == 9 ? 25 : 9);
	int rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, 0);
	espeak_SetSynthCallback(collect);
	espeak_VOICE v = { 0 };
	v.languages = loc_iso(lang);
	espeak_SetVoiceByProperties(&v);

	int count = dbp_count(0);
	unsigned char *data = NULL;
	int ndata = 0, *offsets = calloc(count, sizeof(int)), *sizes = calloc(count, sizeof(int));
	void *enc = E_IF_init();
	for (int i = 0; i < count; ++i) {
		const char *word = dbp_entry(0, i);
		npcm = 0;
		espeak_Synth(word, strlen(word) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, NULL);
		int n16 = (int)((long)npcm * 16000 / rate);
		offsets[i] = ndata;
		for (int start = 0; start < n16; start += 320) {
			short frame[320];
			for (int k = 0; k < 320; ++k) {
				long s = (long)(start + k) * rate / 16000;
				frame[k] = start + k < n16 && s < npcm ? pcm[s] : 0;
			}
			unsigned char out[64];
			int bytes = E_IF_encode(enc, 2, frame, out, 0);
			data = realloc(data, ndata + bytes);
			memcpy(data + ndata, out, bytes);
			ndata += bytes;
		}
		sizes[i] = ndata - offsets[i];
	}
	E_IF_exit(enc);

	int header = 8 + 12 * count;
	unsigned char *index = calloc(header, 1);
	put_int(index + 4, count);
	for (int i = 0; i < count; ++i) {
		put_int(index + 8 + 12 * i, i + 1);
		put_int(index + 12 + 12 * i, header + offsets[i]);
		put_int(index + 16 + 12 * i, sizes[i]);
	}
	FILE *o = fopen(argv[3], "wb");
	fwrite(index, 1, header, o);
	fwrite(data, 1, ndata, o);
	fclose(o);
	printf("%s: %d records, %d bytes\n", argv[3], count, header + ndata);
	return 0;
}

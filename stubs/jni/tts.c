/* libtts stand-in: speech from espeak-ng (libespeak-ng) in place of the device's speech engine.
 * espeak-ng speaks at 22050 Hz; each pair of samples is averaged down to the 11025 Hz that
 * TTSPlayer plays. */
#include "tts.h"

#include <espeak-ng/speak_lib.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int rate = 0;
static short *buf;
static int nbuf, capbuf;

static int collect(short *wav, int n, espeak_EVENT *events)
{
	(void)events;
	if (wav && n > 0) {
		if (nbuf + n > capbuf) {
			capbuf = (nbuf + n) * 2;
			buf = realloc(buf, capbuf * sizeof(short));
		}
		memcpy(buf + nbuf, wav, n * sizeof(short));
		nbuf += n;
	}
	return 0;
}

static int init(void)
{
	if (rate == 0) {
		rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, NULL, 0);
		if (rate > 0)
			espeak_SetSynthCallback(collect);
	}
	return rate > 0;
}

static int set_voice(const char *iso)
{
	espeak_VOICE v;
	memset(&v, 0, sizeof(v));
	v.languages = iso;
	return espeak_SetVoiceByProperties(&v) == EE_OK;
}

int tts_supported(const char *iso)
{
	pthread_mutex_lock(&lock);
	int ok = *iso && init() && set_voice(iso);
	pthread_mutex_unlock(&lock);
	return ok;
}

short *tts_synth(const char *iso, const char *text, int *nsamples)
{
	short *out = NULL;
	*nsamples = 0;
	pthread_mutex_lock(&lock);
	if (init() && set_voice(iso)) {
		nbuf = 0;
		espeak_Synth(text, strlen(text) + 1, 0, POS_CHARACTER, 0, espeakCHARS_UTF8, NULL, NULL);
		int step = rate / 11025 > 1 ? rate / 11025 : 1;
		int n = nbuf / step;
		if (n > 0) {
			out = malloc(n * sizeof(short));
			for (int i = 0; i < n; ++i) {
				int sum = 0;
				for (int k = 0; k < step; ++k)
					sum += buf[i * step + k];
				out[i] = (short)(sum / step);
			}
			*nsamples = n;
		}
	}
	pthread_mutex_unlock(&lock);
	return out;
}

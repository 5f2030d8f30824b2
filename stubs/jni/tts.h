/* libtts stand-in: speech from espeak-ng (libespeak-ng) in place of the device's speech engine. */
#ifndef UT_TTS_H
#define UT_TTS_H

int tts_supported(const char *iso);
/* 16-bit mono PCM at 11025 Hz; returns a buffer to free, or NULL. */
short *tts_synth(const char *iso, const char *text, int *nsamples);

#endif

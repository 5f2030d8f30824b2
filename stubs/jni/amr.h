/* libamr stand-in: AMR-WB decoding by opencore-amrwb (libopencore-amrwb). */
#ifndef UT_AMR_H
#define UT_AMR_H

/* 16-bit mono PCM at 16000 Hz from AMR-WB frames; returns a buffer to free, or NULL. */
short *amr_decode(const unsigned char *data, int len, int *nsamples);

#endif

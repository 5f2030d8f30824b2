/* libamr stand-in: AMR-WB decoding by opencore-amrwb (libopencore-amrwb). A record holds
 * AMR-WB frames in the storage format, each a header byte and its speech bits, optionally after
 * the "#!AMR-WB\n" file magic. */
#include "amr.h"

#include <opencore-amrwb/dec_if.h>
#include <stdlib.h>
#include <string.h>

static const int frame_sizes[16] = { 17, 23, 32, 36, 40, 46, 50, 58, 60, 5, -1, -1, -1, -1, -1, 0 };

short *amr_decode(const unsigned char *data, int len, int *nsamples)
{
	*nsamples = 0;
	int pos = 0;
	if (len >= 9 && memcmp(data, "#!AMR-WB\n", 9) == 0)
		pos = 9;
	int frames = 0;
	for (int p = pos; p < len; ++frames) {
		int size = frame_sizes[(data[p] >> 3) & 0x0F];
		if (size < 0 || p + 1 + size > len)
			break;
		p += 1 + size;
	}
	if (frames == 0)
		return NULL;
	short *out = malloc(frames * 320 * sizeof(short));
	void *state = D_IF_init();
	for (int f = 0; f < frames; ++f) {
		D_IF_decode(state, data + pos, out + f * 320, _good_frame);
		pos += 1 + frame_sizes[(data[pos] >> 3) & 0x0F];
	}
	D_IF_exit(state);
	*nsamples = frames * 320;
	return out;
}

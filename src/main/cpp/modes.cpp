#include "modes.h"
#include <math.h>
#include <stdlib.h>
#include <string.h>

static const uint32_t HANDLED_DF = 1 << 0 | 1 << 4 | 1 << 5 | 1 << 11 | 1 << 16 | 1 << 17 | 1 << 18 | 1 << 20 | 1 << 21;
static uint32_t crcTable[256], syndromes[112];
static uint16_t magTable[65536];

static struct Init
{
	Init()
	{
		for(int b = 0; b < 256; b++)
		{
			uint32_t c = b << 16;
			for(int k = 0; k < 8; k++)
				c = ((c << 1) ^ (c & 0x800000 ? 0xFFF409 : 0)) & 0xFFFFFF;
			crcTable[b] = c;
		}
		for(int i = 0; i < 112; i++)
		{
			uint8_t m[14] = {0};
			m[i >> 3] = 0x80 >> (i & 7);
			syndromes[i] = modesCrc(m, 14);
		}
		for(int i = 0; i < 65536; i++)
			magTable[i] = (uint16_t)lround(hypot((i >> 8) - 127.5, (i & 255) - 127.5) * 256.0);
	}
} init;

uint32_t modesCrc(const uint8_t *m, int len)
{
	uint32_t c = 0;
	for(int i = 0; i < len - 3; i++)
		c = ((c << 8) ^ crcTable[((c >> 16) ^ m[i]) & 255]) & 0xFFFFFF;
	return c ^ (m[len - 3] << 16 | m[len - 2] << 8 | m[len - 1]);
}

bool modesFix(uint8_t *m, uint32_t residual)
{
	for(int i = 5; i < 112; i++)
	{
		if(syndromes[i] == residual)
		{
			m[i >> 3] ^= 0x80 >> (i & 7);
			return true;
		}
	}
	return false;
}

void ModesDemod::reset()
{
	mag.clear();
}

void ModesDemod::process(const uint8_t *iq, size_t bytes, const std::function<bool(uint8_t *msg, int len)> &onFrame)
{
	size_t n0 = mag.size(), n = n0 + bytes / 2, i = 0;
	mag.resize(n);
	for(size_t k = n0; k < n; k++, iq += 2)
		mag[k] = magTable[iq[0] << 8 | iq[1]];
	const uint16_t *m = mag.data();
	for(; i + 16 + 224 <= n; i++)
	{
		const uint16_t *p = m + i;
		if(!(p[0] > p[1] && p[1] < p[2] && p[2] > p[3] && p[3] < p[0] && p[4] < p[0] && p[5] < p[0] && p[6] < p[0] &&
			p[7] > p[8] && p[8] < p[9] && p[9] > p[6]))
			continue;
		int high = (p[0] + p[2] + p[7] + p[9]) / 6;
		if(p[4] >= high || p[5] >= high || p[11] >= high || p[12] >= high || p[13] >= high || p[14] >= high)
			continue;
		uint8_t msg[14] = {0};
		int len = 112, weak = 0, df = 0;
		for(int k = 0; k < len; k++)
		{
			int a = p[16 + 2 * k], b = p[17 + 2 * k];
			if(a > b)
				msg[k >> 3] |= 0x80 >> (k & 7);
			if(abs(a - b) < high / 3)
				weak++;
			if(k == 4)
			{
				df = msg[0] >> 3;
				len = df >= 16 ? 112 : 56;
			}
		}
		if(!(HANDLED_DF >> df & 1) || weak > len / 8)
			continue;
		if(onFrame(msg, len / 8))
			i += 15 + 2 * len;
	}
	mag.erase(mag.begin(), mag.begin() + i);
}

// 13-bit AC field (C1 A1 C2 A2 C4 A4 M B1 Q B2 D2 B4 D4) to feet; false if none or invalid.
static bool altitude13(int c, int *ft)
{
	if(c == 0 || (c & 0x40))
		return false;
	if(c & 0x10)
	{
		*ft = (((c & 0x1F80) >> 2) | ((c & 0x20) >> 1) | (c & 0xF)) * 25 - 1000;
		return true;
	}
	auto b = [c](int k) { return (c >> k) & 1; };
	int n500 = b(2) << 7 | b(0) << 6 | b(11) << 5 | b(9) << 4 | b(7) << 3 | b(5) << 2 | b(3) << 1 | b(1);
	int n100 = b(12) << 2 | b(10) << 1 | b(8);
	n500 ^= n500 >> 1;
	n500 ^= n500 >> 2;
	n500 ^= n500 >> 4;
	n100 ^= n100 >> 1;
	n100 ^= n100 >> 2;
	if(n100 == 7)
		n100 = 5;
	else if(n100 == 0 || n100 >= 5)
		return false;
	if(n500 & 1)
		n100 = 6 - n100;
	*ft = n500 * 500 + n100 * 100 - 1300;
	return true;
}

void modesDecode(const uint8_t *m, ModesFields *f)
{
	memset(f, 0, sizeof(*f));
	int df = m[0] >> 3;
	if(df == 0 || df == 4 || df == 16 || df == 20)
	{
		if(altitude13((m[2] & 0x1F) << 8 | m[3], &f->altitude))
			f->altitudeType = 2;
		return;
	}
	if(df != 17 && !(df == 18 && (m[0] & 7) <= 1))
		return;
	int tc = m[4] >> 3, st = m[4] & 7;
	if(tc >= 1 && tc <= 4)
	{
		static const char *chars = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ##### ###############0123456789######";
		uint64_t v = 0;
		for(int k = 5; k < 11; k++)
			v = v << 8 | m[k];
		int n = 0;
		for(int k = 0; k < 8; k++)
		{
			char c = chars[(v >> (42 - 6 * k)) & 63];
			f->callsign[n++] = c == '#' ? ' ' : c;
		}
		while(n > 0 && f->callsign[n - 1] == ' ')
			n--;
		f->callsign[n] = 0;
		f->callsignValid = n > 0;
		f->category[0] = 'A' + 4 - tc;
		f->category[1] = '0' + st;
	}
	else if(tc >= 9 && tc <= 22 && tc != 19)
	{
		int a = m[5] << 4 | m[6] >> 4;
		if(tc <= 18 && altitude13((a & 0xFC0) << 1 | (a & 0x3F), &f->altitude))
			f->altitudeType = 2;
		else if(tc >= 20 && a)
		{
			f->altitude = (int)lround(a * 3.28084);
			f->altitudeType = 3;
		}
		f->cprValid = true;
		f->cprOdd = (m[6] >> 2) & 1;
		f->cprLat = (m[6] & 3) << 15 | m[7] << 7 | m[8] >> 1;
		f->cprLon = (m[8] & 1) << 16 | m[9] << 8 | m[10];
	}
	else if(tc == 19 && st >= 1 && st <= 4)
	{
		int x = (m[5] & 3) << 8 | m[6], y = (m[7] & 0x7F) << 3 | m[8] >> 5, scale = (st == 2 || st == 4) ? 4 : 1;
		f->speedType = 1;
		if(st <= 2)
		{
			if(x && y)
			{
				double ve = (x - 1) * scale * ((m[5] & 4) ? -1 : 1), vn = (y - 1) * scale * ((m[7] & 0x80) ? -1 : 1);
				f->speed = hypot(ve, vn);
				f->speedType = 2;
				f->track = fmod(atan2(ve, vn) * 180.0 / M_PI + 360.0, 360.0);
				f->trackValid = true;
			}
		}
		else
		{
			if(y)
			{
				f->speed = (y - 1) * scale;
				f->speedType = (m[7] & 0x80) ? 4 : 3;
			}
			if(m[5] & 4)
			{
				f->track = x * 360.0 / 1024.0;
				f->trackValid = true;
			}
		}
	}
}

static double pmod(double a, double b)
{
	double r = fmod(a, b);
	return r < 0 ? r + b : r;
}

static int cprNL(double lat)
{
	lat = fabs(lat);
	if(lat < 10.47047130)
		return 59;
	if(lat >= 87.0)
		return lat > 87.0 ? 1 : 2;
	double a = 1.0 - cos(M_PI / 30.0), c = cos(M_PI * lat / 180.0);
	return (int)floor(2.0 * M_PI / acos(1.0 - a / (c * c)));
}

bool cprGlobal(const int *lat, const int *lon, int odd, double *rlat, double *rlon)
{
	double j = floor((59.0 * lat[0] - 60.0 * lat[1]) / 131072.0 + 0.5);
	double e = 6.0 * (pmod(j, 60) + lat[0] / 131072.0), o = 360.0 / 59 * (pmod(j, 59) + lat[1] / 131072.0);
	if(e >= 270)
		e -= 360;
	if(o >= 270)
		o -= 360;
	if(e < -90 || e > 90 || o < -90 || o > 90 || cprNL(e) != cprNL(o))
		return false;
	*rlat = odd ? o : e;
	int nl = cprNL(*rlat), ni = nl - odd > 1 ? nl - odd : 1;
	double mm = floor((lon[0] * (nl - 1.0) - lon[1] * (double)nl) / 131072.0 + 0.5);
	*rlon = 360.0 / ni * (pmod(mm, ni) + lon[odd] / 131072.0);
	if(*rlon >= 180)
		*rlon -= 360;
	return true;
}

void cprLocal(int lat, int lon, int odd, double refLat, double refLon, double *rlat, double *rlon)
{
	double d = 360.0 / (60 - odd);
	*rlat = d * (floor(refLat / d) + floor(0.5 + pmod(refLat, d) / d - lat / 131072.0) + lat / 131072.0);
	int ni = cprNL(*rlat) - odd;
	d = 360.0 / (ni > 1 ? ni : 1);
	*rlon = d * (floor(refLon / d) + floor(0.5 + pmod(refLon, d) / d - lon / 131072.0) + lon / 131072.0);
	if(*rlon >= 180)
		*rlon -= 360;
	else if(*rlon < -180)
		*rlon += 360;
}

#include "uat.h"
#include <math.h>
#include <string.h>

namespace
{
	const double T = 2000000.0 / 1041666.667;	// samples a bit
	const uint64_t SYNC = 0xEACDDA4E2ULL;
	const int FCR = 120;
	const double PI = 3.14159265358979323846;

	struct Tables
	{
		uint8_t exp[512], log[256];
		uint16_t phase[65536];
		int off[36];
		float frac[36];
		Tables()
		{
			for(int k = 0; k < 36; k++)
			{
				off[k] = (int)((k + 0.5) * T);
				frac[k] = (float)((k + 0.5) * T - off[k]);
			}
			int x = 1;
			for(int i = 0; i < 255; i++)
			{
				exp[i] = exp[i + 255] = (uint8_t)x;
				log[x] = (uint8_t)i;
				x <<= 1;
				if(x & 0x100)
					x ^= 0x187;
			}
			for(int i = 0; i < 256; i++)
				for(int q = 0; q < 256; q++)
					phase[i << 8 | q] = (uint16_t)(int)lround(atan2(q - 127.5, i - 127.5) * 32768.0 / PI);
		}
	};

	const Tables &tables()
	{
		static Tables t;
		return t;
	}

	inline uint8_t gmul(const Tables &t, uint8_t a, uint8_t b)
	{
		return a && b ? t.exp[t.log[a] + t.log[b]] : 0;
	}

	inline uint8_t gpow(const Tables &t, int e)
	{
		return t.exp[(e % 255 + 255) % 255];
	}

	inline int syncBit(int k)
	{
		return (int)(SYNC >> (35 - k)) & 1;
	}
}

int uatCorrect(uint8_t *c, int len)
{
	const Tables &t = tables();
	int nroots = len == 30 ? 12 : len == 48 ? 14 : 0;
	if(!nroots)
		return -1;
	uint8_t s[14], lam[16] = {1}, b[16] = {1}, tmp[16], om[14];
	bool zero = true;
	for(int i = 0; i < nroots; i++)
	{
		uint8_t r = gpow(t, FCR + i), v = 0;
		for(int j = 0; j < len; j++)
			v = gmul(t, v, r) ^ c[j];
		s[i] = v;
		zero = zero && !v;
	}
	if(zero)
		return 0;
	// Berlekamp-Massey
	int l = 0, m = 1;
	uint8_t bd = 1;
	for(int n = 0; n < nroots; n++)
	{
		uint8_t d = s[n];
		for(int i = 1; i <= l; i++)
			d ^= gmul(t, lam[i], s[n - i]);
		if(!d)
		{
			m++;
			continue;
		}
		uint8_t f = t.exp[(t.log[d] + 255 - t.log[bd]) % 255];
		memcpy(tmp, lam, sizeof(lam));
		for(int i = 0; i + m < 16; i++)
			lam[i + m] ^= gmul(t, f, b[i]);
		if(2 * l <= n)
		{
			l = n + 1 - l;
			memcpy(b, tmp, sizeof(b));
			bd = d;
			m = 1;
		}
		else
			m++;
	}
	if(l > nroots / 2)
		return -1;
	for(int i = 0; i < nroots; i++)
	{
		om[i] = 0;
		for(int j = 0; j <= i && j <= l; j++)
			om[i] ^= gmul(t, s[i - j], lam[j]);
	}
	// Chien search and Forney; an error at power k of x is byte len-1-k
	int pos[7], count = 0;
	uint8_t mag[7];
	for(int k = 0; k < len; k++)
	{
		uint8_t xi = gpow(t, -k), v = 0, p = 1, num = 0, den = 0;
		for(int i = 0; i <= l; i++)
		{
			v ^= gmul(t, lam[i], p);
			if(i & 1)
				den ^= gmul(t, lam[i], gpow(t, -k * (i - 1)));
			p = gmul(t, p, xi);
		}
		if(v)
			continue;
		if(count == l || !den)
			return -1;
		p = 1;
		for(int i = 0; i < nroots; i++)
		{
			num ^= gmul(t, om[i], p);
			p = gmul(t, p, xi);
		}
		pos[count] = len - 1 - k;
		mag[count++] = num ? t.exp[(t.log[num] + 255 - t.log[den] + (k * (1 - FCR) % 255 + 255) % 255) % 255] : 0;
	}
	if(count != l)
		return -1;
	for(int i = 0; i < count; i++)
		c[pos[i]] ^= mag[i];
	return count;
}

float UatDemod::at(double x) const
{
	size_t i = (size_t)x;
	float f = (float)(x - i);
	return buf[i] + (buf[i + 1] - buf[i]) * f;
}

int UatDemod::errors(size_t x, int max) const
{
	const Tables &t = tables();
	int e = 0;
	const int16_t *d = &buf[x];
	for(int k = 0; k < 36 && e <= max; k++)
	{
		const int16_t *q = d + t.off[k];
		e += (q[0] + (q[1] - q[0]) * t.frac[k] > 0) != syncBit(k);
	}
	return e;
}

float UatDemod::score(double x) const
{
	float s = 0;
	for(int k = 0; k < 36; k++)
		s += syncBit(k) ? at(x + (k + 0.5) * T) : -at(x + (k + 0.5) * T);
	return s;
}

int UatDemod::decode(double x, uint8_t *cw, int *corrected) const
{
	float m[2] = {0, 0};
	for(int k = 0; k < 36; k++)
		m[syncBit(k)] += at(x + (k + 0.5) * T);
	float thr = (m[0] / 16 + m[1] / 20) / 2;
	uint8_t raw[48];
	for(int i = 0; i < 48; i++)
	{
		int v = 0;
		for(int k = 0; k < 8; k++)
			v = v << 1 | (at(x + (36 + i * 8 + k + 0.5) * T) > thr);
		raw[i] = (uint8_t)v;
	}
	memcpy(cw, raw, 48);
	int n48 = uatCorrect(cw, 48);
	if(n48 >= 0 && cw[0] >> 3)
	{
		*corrected = n48;
		return 48;
	}
	uint8_t c30[30];
	memcpy(c30, raw, 30);
	int n30 = uatCorrect(c30, 30);
	if(n48 >= 0 && (n30 < 0 || c30[0] >> 3))
	{
		*corrected = n48;
		return 48;
	}
	if(n30 < 0)
		return 0;
	memcpy(cw, c30, 30);
	*corrected = n30;
	return 30;
}

void UatDemod::process(const uint8_t *iq, size_t bytes,
	const std::function<void(const uint8_t *codeword, int len, int corrected)> &onFrame,
	const std::function<void()> &onInvalid)
{
	const Tables &t = tables();
	for(size_t i = 0; i < bytes; i++)
	{
		if(half < 0)
		{
			half = iq[i];
			continue;
		}
		uint16_t ph = t.phase[half << 8 | iq[i]];
		buf.push_back((int16_t)(uint16_t)(ph - prev));
		prev = ph;
		half = -1;
	}
	const size_t need = (size_t)(420 * T) + 8;
	while(pos + need <= buf.size())
	{
		if(errors(pos, 3) > 3)
		{
			pos++;
			continue;
		}
		// refine the timing: try quarter-sample starts over the next two samples, best sync first
		double xs[9];
		float sc[9];
		for(int j = 0; j < 9; j++)
		{
			xs[j] = pos + j * 0.25;
			sc[j] = score(xs[j]);
		}
		int len = 0, corrected = 0;
		uint8_t cw[48];
		double x = pos;
		for(int tries = 0; tries < 3 && !len; tries++)
		{
			int b = 0;
			for(int j = 1; j < 9; j++)
				if(sc[j] > sc[b])
					b = j;
			sc[b] = -1e30f;
			x = xs[b];
			len = decode(x, cw, &corrected);
		}
		if(len)
		{
			onFrame(cw, len, corrected);
			pos = (size_t)(x + (36 + len * 8) * T);
		}
		else
		{
			onInvalid();
			pos += (size_t)(36 * T);
		}
	}
	buf.erase(buf.begin(), buf.begin() + pos);
	pos = 0;
}

void UatDemod::reset()
{
	buf.clear();
	pos = 0;
	prev = 0;
	half = -1;
}

bool uatDecodePayload(const uint8_t *p, int len, UatFields *out)
{
	static const char cs[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ  ..";
	int type = p[0] >> 3;
	memset(out, 0, sizeof(*out));
	if((len != 18 && len != 34) || type > 10)
		return false;
	out->address = (uint32_t)p[1] << 16 | p[2] << 8 | p[3];
	uint32_t rlat = (uint32_t)p[4] << 15 | p[5] << 7 | p[6] >> 1;
	uint32_t rlon = (uint32_t)(p[6] & 1) << 23 | p[7] << 15 | p[8] << 7 | p[9] >> 1;
	int nic = p[11] & 15;
	if(rlat || rlon || nic)
	{
		out->latLonValid = true;
		out->lat = rlat * 360.0 / 16777216.0;
		if(out->lat > 90)
			out->lat -= 180;
		out->lon = rlon * 360.0 / 16777216.0;
		if(out->lon > 180)
			out->lon -= 360;
	}
	out->altitudeGeometric = p[9] & 1;
	int alt = p[10] << 4 | p[11] >> 4;
	out->altitudeValid = alt != 0;
	out->altitude = alt ? (alt - 1) * 25 - 1000 : 0;
	int ag = p[12] >> 6;
	int ns = (p[12] & 31) << 6 | p[13] >> 2;
	int ew = (p[13] & 3) << 9 | p[14] << 1 | p[15] >> 7;
	if(ag < 2 && (ns & 0x3ff) && (ew & 0x3ff))
	{
		double vn = ((ns & 0x3ff) - 1) * (ag ? 4 : 1), ve = ((ew & 0x3ff) - 1) * (ag ? 4 : 1);
		if(ns & 0x400)
			vn = -vn;
		if(ew & 0x400)
			ve = -ve;
		out->speedValid = true;
		out->groundSpeed = hypot(vn, ve);
		if(out->groundSpeed > 0)
		{
			out->trackValid = true;
			out->track = atan2(ve, vn) * 180 / PI;
			if(out->track < 0)
				out->track += 360;
		}
	}
	else if(ag == 2 && (ns & 0x3ff))
	{
		out->speedValid = true;
		out->groundSpeed = (ns & 0x3ff) - 1;
		if((ew >> 9 & 3) == 1)
		{
			out->trackValid = true;
			out->track = (ew & 0x1ff) * 360.0 / 512;
		}
	}
	if(len == 34 && (type == 1 || type == 3))
	{
		int w[3] = {p[17] << 8 | p[18], p[19] << 8 | p[20], p[21] << 8 | p[22]};
		out->categoryValid = true;
		out->emitterCategory = w[0] / 1600 % 40;
		char s[9];
		for(int i = 0; i < 8; i++)
		{
			int v = w[(i + 1) / 3], d = 2 - (i + 1) % 3;
			s[i] = cs[(d == 2 ? v / 1600 : d == 1 ? v / 40 : v) % 40];
		}
		int a = 0, e = 8;
		while(a < e && s[a] == ' ')
			a++;
		while(e > a && s[e - 1] == ' ')
			e--;
		memcpy(out->callsign, s + a, e - a);
		out->callsignValid = e > a;
	}
	return true;
}

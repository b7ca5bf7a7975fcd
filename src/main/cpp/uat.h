#ifndef UAT_H
#define UAT_H

#include <stdint.h>
#include <stddef.h>
#include <functional>
#include <vector>

// UAT ADS-B payload as decoded (DO-282B; bN = payload byte N, bit 7 = most significant):
//  b0 bits 7-3 type code (0 basic, 1-10 long, >10 not ADS-B), bits 2-0 address qualifier; b1-b3 address.
//  Latitude 23 bits b4,b5,b6>>1: deg = raw*360/2^24, -180 if > 90. Longitude 24 bits b6&1,b7,b8,b9>>1:
//  deg = raw*360/2^24, -360 if > 180. b9&1 altitude type (0 barometric, 1 geometric). Altitude 12 bits b10,b11>>4:
//  ft = (raw-1)*25-1000, 0 = none. b11&15 NIC; position valid if latitude, longitude or NIC is non-zero.
//  b12>>6 A/G state (0 subsonic, 1 supersonic: speeds x4, 2 on ground). N/S 11 bits b12&31,b13>>2 and E/W 11 bits
//  b13&3,b14,b15>>7: bit 10 = south/west, bits 9-0 = knots+1 (0 = none). On ground N/S holds the ground speed and E/W
//  bits 10-9 = 1 (true track), bits 8-0 = track*512/360. Types 1 and 3 (34 bytes): b17-b22 three 16-bit big-endian
//  base-40 words category*1600+c1*40+c2, c3..c5, c6..c8 of "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ  .."; trimmed.

class UatDemod
{
public:
	// IQ: 8-bit unsigned interleaved I,Q at 2,000,000 samples/s, any chunking.
	void process(const uint8_t *iq, size_t bytes,
		const std::function<void(const uint8_t *codeword, int len, int corrected)> &onFrame,
		const std::function<void()> &onInvalid);
	void reset();

private:
	std::vector<int16_t> buf;
	size_t pos = 0;
	uint16_t prev = 0;
	int half = -1;
	float at(double x) const;
	int errors(size_t x, int max) const;
	float score(double x) const;
	int decode(double x, uint8_t *cw, int *corrected) const;
};

int uatCorrect(uint8_t *codeword, int len);

struct UatFields
{
	uint32_t address;
	bool latLonValid;
	double lat, lon;
	bool altitudeValid;
	int altitude;
	bool altitudeGeometric;
	bool speedValid;
	double groundSpeed;
	bool trackValid;
	double track;
	bool callsignValid;
	char callsign[9];
	bool categoryValid;
	int emitterCategory;
};

bool uatDecodePayload(const uint8_t *payload, int len, UatFields *out);

#endif

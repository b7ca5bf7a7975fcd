#ifndef MODES_H
#define MODES_H

#include <stdint.h>
#include <stddef.h>
#include <functional>
#include <vector>

// Mode S at 2,000,000 samples/s, 8-bit unsigned interleaved I,Q, any chunking (the tail is kept).
// onFrame gets each 7- or 14-byte frame of a handled DF found after a preamble and returns whether it was valid
// (the samples of a valid frame are then skipped).
class ModesDemod
{
public:
	void process(const uint8_t *iq, size_t bytes, const std::function<bool(uint8_t *msg, int len)> &onFrame);
	void reset();

private:
	std::vector<uint16_t> mag;
};

// CRC-24 of all but the last 3 bytes XOR the last 3 bytes: 0 for a valid DF11/17/18, the address for DF0/4/5/16/20/21.
uint32_t modesCrc(const uint8_t *msg, int len);
// Flips the one bit of a 14-byte frame that explains this residual; false if none does.
bool modesFix(uint8_t *msg, uint32_t residual);

// Decoded fields; altitudeType and speedType are the Java ordinals (0 = not in this frame).
struct ModesFields
{
	bool callsignValid;
	char callsign[9];
	char category[3];
	int altitudeType;
	int altitude;
	bool cprValid;
	int cprOdd, cprLat, cprLon;
	int speedType;
	double speed;
	bool trackValid;
	double track;
};

void modesDecode(const uint8_t *msg, ModesFields *f);
bool cprGlobal(const int *lat, const int *lon, int odd, double *rlat, double *rlon);
void cprLocal(int lat, int lon, int odd, double refLat, double refLon, double *rlat, double *rlon);

#endif

#pragma once

#include <cstddef>
#include <cstdint>

// The received signal's magnitude at 16,000 Hz, DC removed, times the volume, to an AAudio output stream.
void audioSetEnabled(bool enabled);
void audioSetVolume(float volume);
void audioProcess(const uint8_t *iq, size_t bytes);
void audioStop();

#include "audio.h"

#include <aaudio/AAudio.h>
#include <atomic>
#include <cmath>
#include <mutex>

static const int DECIMATION = 125;	// 2,000,000 to 16,000 Hz
static const int BLOCK_FRAMES = 256;

static std::mutex audioMutex;
static bool audioEnabled = false;
static std::atomic<float> audioVolume(1.0f);
static AAudioStream *audioStream = nullptr;
static int audioPending = -1;	// an I byte whose Q comes next call
static float audioSum;
static int audioCount;
static float audioPrevIn = -1.0f;	// -1: first input taken as the DC level
static float audioPrevOut;

static void closeStream()
{
	if(audioStream)
	{
		AAudioStream_requestStop(audioStream);
		AAudioStream_close(audioStream);
		audioStream = nullptr;
	}
}

static bool openStream()
{
	AAudioStreamBuilder *builder;
	if(AAudio_createStreamBuilder(&builder) != AAUDIO_OK)
		return false;
	AAudioStreamBuilder_setDirection(builder, AAUDIO_DIRECTION_OUTPUT);
	AAudioStreamBuilder_setSampleRate(builder, 16000);
	AAudioStreamBuilder_setChannelCount(builder, 1);
	AAudioStreamBuilder_setFormat(builder, AAUDIO_FORMAT_PCM_I16);
	AAudioStreamBuilder_setPerformanceMode(builder, AAUDIO_PERFORMANCE_MODE_NONE);
	AAudioStream *stream = nullptr;
	aaudio_result_t result = AAudioStreamBuilder_openStream(builder, &stream);
	AAudioStreamBuilder_delete(builder);
	if(result != AAUDIO_OK)
		return false;
	if(AAudioStream_requestStart(stream) != AAUDIO_OK)
	{
		AAudioStream_close(stream);
		return false;
	}
	audioStream = stream;
	audioSum = 0.0f;
	audioCount = 0;
	audioPrevIn = -1.0f;
	audioPrevOut = 0.0f;
	return true;
}

// Non-blocking: what does not fit is dropped. An error closes the stream; the next chunk reopens it.
static void writeFrames(const int16_t *frames, int count)
{
	if(audioStream && AAudioStream_write(audioStream, frames, count, 0) < 0)
		closeStream();
}

void audioSetEnabled(bool enabled)
{
	std::lock_guard<std::mutex> lock(audioMutex);
	audioEnabled = enabled;
	if(!enabled)
		closeStream();
}

void audioSetVolume(float volume)
{
	audioVolume = volume >= 0.0f ? (volume <= 1.0f ? volume : 1.0f) : 0.0f;
}

void audioProcess(const uint8_t *iq, size_t bytes)
{
	std::lock_guard<std::mutex> lock(audioMutex);
	if(!audioEnabled || (!audioStream && !openStream()))
	{
		// Keep the I/Q pairing only.
		if(bytes > 0)
			audioPending = (audioPending >= 0) != ((bytes & 1) != 0) ? iq[bytes - 1] : -1;
		return;
	}
	int16_t frames[BLOCK_FRAMES];
	int count = 0;
	size_t k = 0;
	while(k < bytes)
	{
		int i, q;
		if(audioPending >= 0)
		{
			i = audioPending;
			q = iq[k++];
			audioPending = -1;
		}
		else if(k + 1 < bytes)
		{
			i = iq[k];
			q = iq[k + 1];
			k += 2;
		}
		else
		{
			audioPending = iq[k];
			break;
		}
		float fi = (i - 127.5f) / 127.5f;
		float fq = (q - 127.5f) / 127.5f;
		audioSum += sqrtf(fi * fi + fq * fq);
		if(++audioCount < DECIMATION)
			continue;
		float x = audioSum / DECIMATION;
		audioSum = 0.0f;
		audioCount = 0;
		if(audioPrevIn < 0.0f)
			audioPrevIn = x;
		audioPrevOut = 0.995f * (audioPrevOut + x - audioPrevIn);
		audioPrevIn = x;
		float s = audioPrevOut * audioVolume.load() * 32767.0f;
		frames[count++] = (int16_t)fminf(fmaxf(s, -32768.0f), 32767.0f);
		if(count == BLOCK_FRAMES)
		{
			writeFrames(frames, count);
			count = 0;
		}
	}
	if(count > 0)
		writeFrames(frames, count);
}

void audioStop()
{
	std::lock_guard<std::mutex> lock(audioMutex);
	closeStream();
}

/* Stand-in for the Android AAudio audio output device on the host build: what src/main/cpp/audio.cpp uses of
   the NDK's aaudio/AAudio.h, with its names, values and signatures. */
#ifndef AAUDIO_AAUDIO_H
#define AAUDIO_AAUDIO_H

#include <stdint.h>

#ifdef __cplusplus
extern "C"
{
#endif

enum
{
	AAUDIO_OK = 0
};
typedef int32_t aaudio_result_t;

enum
{
	AAUDIO_DIRECTION_OUTPUT = 0
};
typedef int32_t aaudio_direction_t;

enum
{
	AAUDIO_FORMAT_PCM_I16 = 1
};
typedef int32_t aaudio_format_t;

enum
{
	AAUDIO_PERFORMANCE_MODE_NONE = 10
};
typedef int32_t aaudio_performance_mode_t;

typedef struct AAudioStreamStruct AAudioStream;
typedef struct AAudioStreamBuilderStruct AAudioStreamBuilder;

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder **builder);
void AAudioStreamBuilder_setDirection(AAudioStreamBuilder *builder, aaudio_direction_t direction);
void AAudioStreamBuilder_setSampleRate(AAudioStreamBuilder *builder, int32_t sampleRate);
void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder *builder, int32_t channelCount);
void AAudioStreamBuilder_setFormat(AAudioStreamBuilder *builder, aaudio_format_t format);
void AAudioStreamBuilder_setPerformanceMode(AAudioStreamBuilder *builder, aaudio_performance_mode_t mode);
aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder *builder, AAudioStream **stream);
aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder *builder);
aaudio_result_t AAudioStream_requestStart(AAudioStream *stream);
aaudio_result_t AAudioStream_requestStop(AAudioStream *stream);
aaudio_result_t AAudioStream_close(AAudioStream *stream);
aaudio_result_t AAudioStream_write(AAudioStream *stream, const void *buffer, int32_t numFrames,
	int64_t timeoutNanoseconds);

#ifdef __cplusplus
}
#endif

#endif

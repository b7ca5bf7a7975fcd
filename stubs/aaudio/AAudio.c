/* Stand-in for the Android AAudio audio output device on the host build: a started stream takes every frame;
   if AAUDIO_STUB_OUTPUT names a file, the raw int16 frames are appended to it. */
#include <aaudio/AAudio.h>
#include <stdio.h>
#include <stdlib.h>

enum
{
	AAUDIO_ERROR_NO_MEMORY = -887
};

struct AAudioStreamBuilderStruct
{
	aaudio_direction_t direction;
	int32_t sampleRate;
	int32_t channelCount;
	aaudio_format_t format;
	aaudio_performance_mode_t performanceMode;
};

struct AAudioStreamStruct
{
	AAudioStreamBuilder settings;
	int started;
	FILE *output;
};

aaudio_result_t AAudio_createStreamBuilder(AAudioStreamBuilder **builder)
{
	*builder = calloc(1, sizeof(AAudioStreamBuilder));
	return *builder ? AAUDIO_OK : AAUDIO_ERROR_NO_MEMORY;
}

void AAudioStreamBuilder_setDirection(AAudioStreamBuilder *builder, aaudio_direction_t direction)
{
	builder->direction = direction;
}

void AAudioStreamBuilder_setSampleRate(AAudioStreamBuilder *builder, int32_t sampleRate)
{
	builder->sampleRate = sampleRate;
}

void AAudioStreamBuilder_setChannelCount(AAudioStreamBuilder *builder, int32_t channelCount)
{
	builder->channelCount = channelCount;
}

void AAudioStreamBuilder_setFormat(AAudioStreamBuilder *builder, aaudio_format_t format)
{
	builder->format = format;
}

void AAudioStreamBuilder_setPerformanceMode(AAudioStreamBuilder *builder, aaudio_performance_mode_t mode)
{
	builder->performanceMode = mode;
}

aaudio_result_t AAudioStreamBuilder_openStream(AAudioStreamBuilder *builder, AAudioStream **stream)
{
	*stream = calloc(1, sizeof(AAudioStream));
	if(!*stream)
		return AAUDIO_ERROR_NO_MEMORY;
	(*stream)->settings = *builder;
	return AAUDIO_OK;
}

aaudio_result_t AAudioStreamBuilder_delete(AAudioStreamBuilder *builder)
{
	free(builder);
	return AAUDIO_OK;
}

aaudio_result_t AAudioStream_requestStart(AAudioStream *stream)
{
	const char *name = getenv("AAUDIO_STUB_OUTPUT");
	if(!stream->output && name && *name)
		stream->output = fopen(name, "ab");
	stream->started = 1;
	return AAUDIO_OK;
}

aaudio_result_t AAudioStream_requestStop(AAudioStream *stream)
{
	stream->started = 0;
	return AAUDIO_OK;
}

aaudio_result_t AAudioStream_close(AAudioStream *stream)
{
	if(stream->output)
		fclose(stream->output);
	free(stream);
	return AAUDIO_OK;
}

aaudio_result_t AAudioStream_write(AAudioStream *stream, const void *buffer, int32_t numFrames,
	int64_t timeoutNanoseconds)
{
	(void)timeoutNanoseconds;
	if(!stream->started || numFrames <= 0)
		return 0;
	if(stream->output)
	{
		fwrite(buffer, sizeof(int16_t) * stream->settings.channelCount, numFrames, stream->output);
		fflush(stream->output);
	}
	return numFrames;
}

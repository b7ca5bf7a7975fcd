#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#include <atomic>
#include <chrono>
#include <condition_variable>
#include <map>
#include <mutex>
#include <string>
#include <thread>
#include <vector>
#include "audio.h"
#include "modes.h"
#include "uat.h"

#define JNI(type, name) extern "C" JNIEXPORT type JNICALL Java_me_dravino_adsbradar_MainActivity_##name

typedef std::chrono::steady_clock Clock;
enum { STOPPED, STARTING, RUNNING, STOPPING };
enum { BAROMETRIC = 2, GNSS = 3, GROUND_SPEED = 2 };

struct Plane
{
	std::string callsign, category;
	bool latLonValid = false, shown = false, cprSeen[2] = {false, false};
	double lat = 0, lon = 0, speed = 0, track = NAN;
	int altitude = 0, altitudeType = 0, speedType = 0, cprLat[2], cprLon[2];
	Clock::time_point seen, posTime, cprTime[2];
};

struct Frame
{
	double time;
	int freq;
	std::vector<uint8_t> data;
};

// Never destroyed, so that no exit-time destructor races a running thread.
struct State
{
	std::mutex mutex, sendMutex, waitMutex;
	std::condition_variable wake;
	std::thread *worker = nullptr;
	int sock = -1, gainCount = 0;
	std::atomic<int> state{STOPPED}, frequency{1090000000}, ppm{0}, total{0}, valid{0}, corrected{0};
	std::atomic<bool> stop{false}, playback{false}, recording{false}, agc{true};
	std::atomic<float> gain{0.0f};
	std::atomic<uint32_t> peak{0};
	// Under mutex:
	std::map<uint32_t, Plane> planes;
	bool purge = false, altitudeRange = false;
	int maxAge = 60, minAltitude = 0, maxAltitude = 0, samplesPerSecond = 0;
	double rxLat = 0, rxLon = 0, playLat = 0, playLon = 0;
	std::string recorded;
	Clock::time_point start, samplesTime;
};
static State &S = *new State;

static int seconds(Clock::duration d)
{
	return (int)std::chrono::duration_cast<std::chrono::seconds>(d).count();
}

static void appendf(std::string &s, const char *format, ...)
{
	char b[256];
	va_list a;
	va_start(a, format);
	vsnprintf(b, sizeof(b), format, a);
	va_end(a);
	s += b;
}

// Locale-independent fixed-point number.
static void appendFixed(std::string &s, double v, int decimals)
{
	long long scale = 1;
	for(int k = 0; k < decimals; k++)
		scale *= 10;
	long long n = llround(fabs(v) * scale);
	appendf(s, "%s%lld.%0*lld", v < 0 && n ? "-" : "", n / scale, decimals, n % scale);
}

static void sendCommand(uint8_t command, uint32_t value)
{
	std::lock_guard<std::mutex> l(S.sendMutex);
	uint8_t b[5] = {command, (uint8_t)(value >> 24), (uint8_t)(value >> 16), (uint8_t)(value >> 8), (uint8_t)value};
	if(S.sock >= 0)
		send(S.sock, b, 5, MSG_NOSIGNAL);
}

static void sendGain()
{
	if(S.agc)
	{
		sendCommand(3, 0);
		return;
	}
	float g = fminf(fmaxf(S.gain, 0.0f), 1.0f);
	sendCommand(3, 1);
	if(S.gainCount > 0)
		sendCommand(0x0d, (uint32_t)lroundf(g * (S.gainCount - 1)));
	else
		sendCommand(4, (uint32_t)lroundf(g * 500.0f));
}

static double distanceNm(double lat1, double lon1, double lat2, double lon2)
{
	double r = M_PI / 180.0, a = sin((lat2 - lat1) * r / 2), b = sin((lon2 - lon1) * r / 2);
	double h = a * a + cos(lat1 * r) * cos(lat2 * r) * b * b;
	return 2.0 * 3440.06479 * atan2(sqrt(h), sqrt(1.0 - h));
}

// Under mutex.
static void record(Clock::time_point now, int freq, const uint8_t *data, int len)
{
	if(!S.recording || S.recorded.size() > 50000000)
		return;
	if(!S.recorded.empty())
		S.recorded += ",\n";
	S.recorded += "[";
	appendFixed(S.recorded, std::chrono::duration<double>(now - S.start).count(), 3);
	appendf(S.recorded, ",%d,\"", freq);
	for(int k = 0; k < len; k++)
		appendf(S.recorded, "%02X", data[k]);
	S.recorded += "\"]";
}

// Under mutex.
static void position(Plane &p, const ModesFields &f, Clock::time_point now)
{
	int o = f.cprOdd;
	p.cprLat[o] = f.cprLat;
	p.cprLon[o] = f.cprLon;
	p.cprTime[o] = now;
	p.cprSeen[o] = true;
	double lat, lon, refLat = S.playback ? S.playLat : S.rxLat, refLon = S.playback ? S.playLon : S.rxLon;
	bool ok = p.cprSeen[!o] && now - p.cprTime[!o] <= std::chrono::seconds(10) && cprGlobal(p.cprLat, p.cprLon, o, &lat, &lon);
	if(!ok && p.latLonValid)
	{
		cprLocal(f.cprLat, f.cprLon, o, p.lat, p.lon, &lat, &lon);
		ok = true;
	}
	else if(!ok && (refLat != 0 || refLon != 0))
	{
		cprLocal(f.cprLat, f.cprLon, o, refLat, refLon, &lat, &lon);
		ok = distanceNm(refLat, refLon, lat, lon) <= 180.0;
	}
	if(ok)
	{
		p.lat = lat;
		p.lon = lon;
		p.latLonValid = true;
		p.posTime = now;
	}
}

static bool modesFrame(uint8_t *m, int len)
{
	S.total++;
	int df = m[0] >> 3;
	uint32_t r = modesCrc(m, len), address = m[1] << 16 | m[2] << 8 | m[3];
	bool fixed = false;
	if(df == 17 || df == 18)
	{
		if(r && !(fixed = len == 14 && modesFix(m, r)))
			return false;
	}
	else if(df == 11)
	{
		if(r >= 0x80)
			return false;
	}
	else if(df == 0 || df == 4 || df == 5 || df == 16 || df == 20 || df == 21)
		address = r;
	else
		return false;
	ModesFields f;
	modesDecode(m, &f);
	Clock::time_point now = Clock::now();
	std::lock_guard<std::mutex> l(S.mutex);
	auto it = S.planes.find(address);
	if(it == S.planes.end())
	{
		if(df != 11 && df != 17 && df != 18)
			return false;
		it = S.planes.emplace(address, Plane()).first;
	}
	S.valid++;
	if(fixed)
		S.corrected++;
	record(now, 1090, m, len);
	Plane &p = it->second;
	p.seen = now;
	if(f.callsignValid)
		p.callsign = f.callsign;
	if(f.category[0])
		p.category = f.category;
	if(f.altitudeType)
	{
		p.altitude = f.altitude;
		p.altitudeType = f.altitudeType;
	}
	if(f.speedType)
	{
		p.speed = f.speed;
		p.speedType = f.speedType;
	}
	if(f.trackValid)
		p.track = f.track;
	if(f.cprValid)
		position(p, f, now);
	return true;
}

static void uatFrame(const uint8_t *cw, int len, int corrected)
{
	S.valid++;
	if(corrected > 0)
		S.corrected++;
	UatFields u;
	bool ok = uatDecodePayload(cw, len == 30 ? 18 : 34, &u);
	Clock::time_point now = Clock::now();
	std::lock_guard<std::mutex> l(S.mutex);
	record(now, 978, cw, len);
	if(!ok)
		return;
	Plane &p = S.planes[u.address];
	p.seen = now;
	if(u.latLonValid)
	{
		p.lat = u.lat;
		p.lon = u.lon;
		p.latLonValid = true;
		p.posTime = now;
	}
	if(u.altitudeValid)
	{
		p.altitude = u.altitude;
		p.altitudeType = u.altitudeGeometric ? GNSS : BAROMETRIC;
	}
	if(u.speedValid)
	{
		p.speed = u.groundSpeed;
		p.speedType = GROUND_SPEED;
	}
	if(u.trackValid)
		p.track = u.track;
	if(u.callsignValid && u.callsign[0])
		p.callsign = u.callsign;
	if(u.categoryValid && u.emitterCategory >= 0 && u.emitterCategory < 32)
		p.category = std::string(1, 'A' + u.emitterCategory / 8) + (char)('0' + u.emitterCategory % 8);
}

static void readLoop(int fd)
{
	std::vector<uint8_t> buf(65538);
	ModesDemod modes;
	UatDemod uat;
	int freq = 0;
	size_t carry = 0;
	uint32_t count = 0;
	Clock::time_point window = Clock::now();
	auto onModes = [](uint8_t *m, int len) { return modesFrame(m, len); };
	auto onUat = [](const uint8_t *cw, int len, int corrected) { S.total++; uatFrame(cw, len, corrected); };
	auto onInvalid = [] { S.total++; };
	while(true)
	{
		ssize_t n = recv(fd, buf.data() + carry, 65536, 0);
		if(n <= 0)
		{
			if(n < 0 && errno == EINTR)
				continue;
			break;
		}
		size_t bytes = (carry + n) & ~(size_t)1;
		uint32_t peak = 0;
		for(size_t k = 0; k < bytes; k += 2)
		{
			int i = 2 * buf[k] - 255, q = 2 * buf[k + 1] - 255;
			uint32_t v = i * i + q * q;
			if(v > peak)
				peak = v;
		}
		uint32_t old = S.peak;
		while(peak > old && !S.peak.compare_exchange_weak(old, peak))
			;
		int f = S.frequency;
		if(f != freq)
		{
			modes.reset();
			uat.reset();
			freq = f;
		}
		if(f == 1090000000)
			modes.process(buf.data(), bytes, onModes);
		else if(f == 978000000)
			uat.process(buf.data(), bytes, onUat, onInvalid);
		audioProcess(buf.data(), bytes);
		count += bytes / 2;
		Clock::time_point now = Clock::now();
		if(now - window >= std::chrono::seconds(1))
		{
			std::lock_guard<std::mutex> l(S.mutex);
			S.samplesPerSecond = (int)lround(count / std::chrono::duration<double>(now - window).count());
			S.samplesTime = window = now;
			count = 0;
		}
		carry = carry + n - bytes;
		if(carry)
			buf[0] = buf[bytes];
	}
}

static void playLoop(std::vector<Frame> *frames)
{
	Clock::time_point t0 = Clock::now();
	for(Frame &f : *frames)
	{
		{
			std::unique_lock<std::mutex> l(S.waitMutex);
			Clock::time_point t = t0 + std::chrono::duration_cast<Clock::duration>(std::chrono::duration<double>(f.time));
			if(S.wake.wait_until(l, t, [] { return S.stop.load(); }))
				break;
		}
		int len = (int)f.data.size();
		if(f.freq == 1090)
			modesFrame(f.data.data(), len);
		else
		{
			S.total++;
			int corrected = uatCorrect(f.data.data(), len);
			if(corrected >= 0)
				uatFrame(f.data.data(), len, corrected);
		}
	}
	delete frames;
}

struct Parser
{
	const char *p;

	void ws()
	{
		while(*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t')
			p++;
	}

	bool ch(char c)
	{
		ws();
		if(*p != c)
			return false;
		p++;
		return true;
	}

	bool num(double *v)
	{
		ws();
		bool neg = *p == '-';
		if(neg || *p == '+')
			p++;
		const char *s = p;
		double x = 0, scale = 1;
		for(; *p >= '0' && *p <= '9'; p++)
			x = x * 10 + (*p - '0');
		if(*p == '.')
			for(p++; *p >= '0' && *p <= '9'; p++)
				x += (*p - '0') * (scale /= 10);
		*v = neg ? -x : x;
		return p > s && p[-1] != '.';
	}

	bool str(std::string *s)
	{
		if(!ch('"'))
			return false;
		const char *q = strchr(p, '"');
		if(!q)
			return false;
		s->assign(p, q);
		p = q + 1;
		return true;
	}
};

static bool parseHex(const std::string &h, std::vector<uint8_t> *out)
{
	if(h.size() % 2)
		return false;
	auto digit = [](char c) { return c >= '0' && c <= '9' ? c - '0' : (c | 32) >= 'a' && (c | 32) <= 'f' ? (c | 32) - 'a' + 10 : -1; };
	for(size_t k = 0; k < h.size(); k += 2)
	{
		int a = digit(h[k]), b = digit(h[k + 1]);
		if(a < 0 || b < 0)
			return false;
		out->push_back((uint8_t)(a << 4 | b));
	}
	return true;
}

static bool parseRecording(const char *text, double *lat, double *lon, std::vector<Frame> *frames)
{
	Parser P{text};
	bool haveFrames = false;
	if(!P.ch('{'))
		return false;
	do
	{
		std::string key;
		if(!P.str(&key) || !P.ch(':'))
			return false;
		if(key == "receiverLat" || key == "receiverLon")
		{
			if(!P.num(key == "receiverLat" ? lat : lon))
				return false;
		}
		else if(key == "frames" && P.ch('['))
		{
			haveFrames = true;
			if(P.ch(']'))
				continue;
			do
			{
				Frame f;
				double freq;
				std::string hex;
				if(!P.ch('[') || !P.num(&f.time) || !P.ch(',') || !P.num(&freq) || !P.ch(',') || !P.str(&hex) || !P.ch(']') ||
					!parseHex(hex, &f.data))
					return false;
				f.freq = (int)freq;
				size_t n = f.data.size();
				if(!(f.freq == 1090 && (n == 7 || n == 14)) && !(f.freq == 978 && (n == 30 || n == 48)))
					return false;
				frames->push_back(f);
			}
			while(P.ch(','));
			if(!P.ch(']'))
				return false;
		}
		else
			return false;
	}
	while(P.ch(','));
	return P.ch('}') && haveFrames;
}

static int connectTo(const char *ip, int port)
{
	sockaddr_in a;
	memset(&a, 0, sizeof(a));
	a.sin_family = AF_INET;
	a.sin_port = htons((uint16_t)port);
	if(port <= 0 || port > 65535 || inet_pton(AF_INET, ip, &a.sin_addr) != 1)
		return -1;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	if(fd < 0)
		return -1;
	int flags = fcntl(fd, F_GETFL), r, one = 1;
	fcntl(fd, F_SETFL, flags | O_NONBLOCK);
	r = connect(fd, (sockaddr *)&a, sizeof(a));
	if(r < 0 && errno == EINPROGRESS)
	{
		pollfd pf = {fd, POLLOUT, 0};
		int err = -1;
		socklen_t len = sizeof(err);
		if(poll(&pf, 1, 2000) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0)
			r = 0;
	}
	fcntl(fd, F_SETFL, flags);
	timeval tv = {2, 0};
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	uint8_t h[12];
	if(r < 0 || recv(fd, h, 12, MSG_WAITALL) != 12 || memcmp(h, "RTL0", 4))
	{
		close(fd);
		return -1;
	}
	tv.tv_sec = 0;
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv));
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
	S.gainCount = (int)(h[8] << 24 | h[9] << 16 | h[10] << 8 | h[11]);
	return fd;
}

static jboolean start(JNIEnv *env, jstring ipAddress, jint port, jfloat gain, jboolean external, bool recording)
{
	int expected = STOPPED;
	if(!S.state.compare_exchange_strong(expected, STARTING))
		return false;
	S.agc = isnan(gain);
	if(!S.agc)
		S.gain = gain;
	const char *ip = env->GetStringUTFChars(ipAddress, nullptr);
	int fd = connectTo(ip, port);
	env->ReleaseStringUTFChars(ipAddress, ip);
	if(fd < 0)
	{
		S.state = STOPPED;
		return false;
	}
	{
		std::lock_guard<std::mutex> l(S.mutex);
		S.planes.clear();
		S.start = Clock::now();
		if(recording)
			S.recorded.clear();
		S.recording = recording;
	}
	{
		std::lock_guard<std::mutex> l(S.sendMutex);
		S.sock = fd;
	}
	sendCommand(1, S.frequency);
	if(!external)
		sendCommand(2, 2000000);
	sendCommand(5, S.ppm);
	sendGain();
	S.stop = false;
	S.worker = new std::thread(readLoop, fd);
	S.state = RUNNING;
	return true;
}

JNI(jboolean, nativeStart)(JNIEnv *env, jobject, jstring ipAddress, jint port, jfloat gain, jboolean external)
{
	return start(env, ipAddress, port, gain, external, false);
}

JNI(jboolean, nativeStartRecording)(JNIEnv *env, jobject, jstring ipAddress, jint port, jfloat gain, jboolean external)
{
	return start(env, ipAddress, port, gain, external, true);
}

JNI(jboolean, nativeStartPlayback)(JNIEnv *env, jobject, jstring json)
{
	int expected = STOPPED;
	if(!S.state.compare_exchange_strong(expected, STARTING))
		return false;
	double lat = 0, lon = 0;
	std::vector<Frame> *frames = new std::vector<Frame>();
	const char *text = env->GetStringUTFChars(json, nullptr);
	bool ok = parseRecording(text, &lat, &lon, frames);
	env->ReleaseStringUTFChars(json, text);
	if(!ok)
	{
		delete frames;
		S.state = STOPPED;
		return false;
	}
	{
		std::lock_guard<std::mutex> l(S.mutex);
		S.planes.clear();
		S.playLat = lat;
		S.playLon = lon;
	}
	S.stop = false;
	S.recording = false;
	S.playback = true;
	S.worker = new std::thread(playLoop, frames);
	S.state = RUNNING;
	return true;
}

JNI(void, nativeStop)(JNIEnv *, jobject)
{
	int expected = RUNNING;
	if(!S.state.compare_exchange_strong(expected, STOPPING))
		return;
	{
		std::lock_guard<std::mutex> l(S.waitMutex);
		S.stop = true;
	}
	S.wake.notify_all();
	{
		std::lock_guard<std::mutex> l(S.sendMutex);
		if(S.sock >= 0)
			shutdown(S.sock, SHUT_RDWR);
	}
	S.worker->join();
	delete S.worker;
	S.worker = nullptr;
	{
		std::lock_guard<std::mutex> l(S.sendMutex);
		if(S.sock >= 0)
			close(S.sock);
		S.sock = -1;
	}
	audioStop();
	S.playback = false;
	S.recording = false;
	{
		std::lock_guard<std::mutex> l(S.mutex);
		S.planes.clear();
	}
	S.state = STOPPED;
}

JNI(jboolean, nativeCanStart)(JNIEnv *, jobject)
{
	return S.state == STOPPED;
}

JNI(jboolean, nativeCanStop)(JNIEnv *, jobject)
{
	return S.state == RUNNING;
}

JNI(jboolean, nativeStartedRecording)(JNIEnv *, jobject)
{
	return S.recording;
}

JNI(jboolean, nativeStartedPlayback)(JNIEnv *, jobject)
{
	return S.playback;
}

JNI(void, nativeTune)(JNIEnv *, jobject, jint frequency)
{
	S.frequency = frequency;
	sendCommand(1, frequency);
}

JNI(void, nativeSetFrequencyCorrection)(JNIEnv *, jobject, jint ppm)
{
	S.ppm = ppm;
	sendCommand(5, ppm);
}

JNI(void, nativeSetTunerAGCEnabled)(JNIEnv *, jobject, jboolean enabled)
{
	S.agc = enabled;
	sendGain();
}

JNI(void, nativeSetManualTunerGain)(JNIEnv *, jobject, jfloat gain)
{
	S.gain = gain;
	if(!S.agc)
		sendGain();
}

JNI(void, nativeSetAudioEnabled)(JNIEnv *, jobject, jboolean enabled)
{
	audioSetEnabled(enabled);
}

JNI(void, nativeSetVolume)(JNIEnv *, jobject, jfloat volume)
{
	audioSetVolume(volume);
}

JNI(void, nativeSetPurgeEnabled)(JNIEnv *, jobject, jboolean enabled)
{
	std::lock_guard<std::mutex> l(S.mutex);
	S.purge = enabled;
}

JNI(void, nativeSetMaxDataAge)(JNIEnv *, jobject, jint maxDataAge)
{
	std::lock_guard<std::mutex> l(S.mutex);
	S.maxAge = maxDataAge;
}

JNI(void, nativeSetReceiverLatLon)(JNIEnv *, jobject, jdouble lat, jdouble lon)
{
	std::lock_guard<std::mutex> l(S.mutex);
	S.rxLat = lat;
	S.rxLon = lon;
}

JNI(void, nativeSetAltitudeRangeEnabled)(JNIEnv *, jobject, jboolean enabled, jint minAltitude, jint maxAltitude)
{
	std::lock_guard<std::mutex> l(S.mutex);
	S.altitudeRange = enabled;
	S.minAltitude = minAltitude;
	S.maxAltitude = maxAltitude;
}

JNI(jint, nativeGetSamplesConsumed)(JNIEnv *, jobject)
{
	std::lock_guard<std::mutex> l(S.mutex);
	return S.state == RUNNING && !S.playback && Clock::now() - S.samplesTime < std::chrono::seconds(2) ? S.samplesPerSecond : 0;
}

JNI(jfloat, nativeGetMaxOutput)(JNIEnv *, jobject)
{
	return sqrtf((float)S.peak.exchange(0)) / 255.0f;
}

JNI(jobject, nativeGetMsgStats)(JNIEnv *env, jobject)
{
	static jclass c;
	static jmethodID init;
	if(!c)
	{
		jclass local = env->FindClass("me/dravino/adsbradar/MsgStats");
		c = (jclass)env->NewGlobalRef(local);
		env->DeleteLocalRef(local);
		init = env->GetMethodID(c, "<init>", "(III)V");
	}
	return env->NewObject(c, init, (jint)S.total, (jint)S.valid, (jint)S.corrected);
}

JNI(void, nativeResetMsgStats)(JNIEnv *, jobject)
{
	S.total = 0;
	S.valid = 0;
	S.corrected = 0;
}

// Under mutex: true if purge is off or the aircraft is recent enough.
static bool fresh(const Plane &p, Clock::time_point now)
{
	return !S.purge || seconds(now - p.seen) <= S.maxAge;
}

static bool inRange(const Plane &p)
{
	return !S.altitudeRange || p.altitudeType < BAROMETRIC || (p.altitude >= S.minAltitude && p.altitude <= S.maxAltitude);
}

JNI(void, nativeGetData)(JNIEnv *env, jobject, jobject model)
{
	static jmethodID getAircraft, deleteAircraft, setReceiverLatLon, setCallsign, setCategory, setLatLon, setAltitude,
		setSpeed, setTrack, setAge, setLatLonAge;
	if(!getAircraft)
	{
		jclass c = env->GetObjectClass(model);
		deleteAircraft = env->GetMethodID(c, "deleteAircraft", "(I)V");
		setReceiverLatLon = env->GetMethodID(c, "setReceiverLatLon", "(DD)V");
		getAircraft = env->GetMethodID(c, "getAircraft", "(I)Lme/dravino/adsbradar/Aircraft;");
		env->DeleteLocalRef(c);
	}
	if(S.playback)
	{
		double lat, lon;
		{
			std::lock_guard<std::mutex> l(S.mutex);
			lat = S.playLat;
			lon = S.playLon;
		}
		env->CallVoidMethod(model, setReceiverLatLon, lat, lon);
		if(env->ExceptionCheck())
			return;
	}
	Clock::time_point now = Clock::now();
	std::lock_guard<std::mutex> l(S.mutex);
	for(auto it = S.planes.begin(); it != S.planes.end() && !env->ExceptionCheck();)
	{
		Plane &p = it->second;
		jint address = (jint)it->first;
		if(!fresh(p, now) || !inRange(p))
		{
			if(p.shown)
				env->CallVoidMethod(model, deleteAircraft, address);
			p.shown = false;
			it = fresh(p, now) ? std::next(it) : S.planes.erase(it);
			continue;
		}
		++it;
		jobject a = env->CallObjectMethod(model, getAircraft, address);
		if(!a)
			continue;
		if(!setCallsign)
		{
			jclass c = env->GetObjectClass(a);
			setCategory = env->GetMethodID(c, "setWakeVortexCategory", "(Ljava/lang/String;)V");
			setLatLon = env->GetMethodID(c, "setLatLon", "(DD)V");
			setAltitude = env->GetMethodID(c, "setAltitude", "(II)V");
			setSpeed = env->GetMethodID(c, "setSpeed", "(DI)V");
			setTrack = env->GetMethodID(c, "setTrack", "(D)V");
			setAge = env->GetMethodID(c, "setAge", "(I)V");
			setLatLonAge = env->GetMethodID(c, "setLatLonAge", "(I)V");
			setCallsign = env->GetMethodID(c, "setCallsign", "(Ljava/lang/String;)V");
			env->DeleteLocalRef(c);
		}
		p.shown = true;
		if(!p.callsign.empty())
		{
			jstring s = env->NewStringUTF(p.callsign.c_str());
			env->CallVoidMethod(a, setCallsign, s);
			env->DeleteLocalRef(s);
		}
		if(!p.category.empty())
		{
			jstring s = env->NewStringUTF(p.category.c_str());
			env->CallVoidMethod(a, setCategory, s);
			env->DeleteLocalRef(s);
		}
		if(p.latLonValid)
		{
			env->CallVoidMethod(a, setLatLon, p.lat, p.lon);
			env->CallVoidMethod(a, setLatLonAge, seconds(now - p.posTime));
		}
		if(p.altitudeType)
			env->CallVoidMethod(a, setAltitude, p.altitude, p.altitudeType);
		if(p.speedType)
			env->CallVoidMethod(a, setSpeed, p.speed, p.speedType);
		env->CallVoidMethod(a, setTrack, p.track);
		env->CallVoidMethod(a, setAge, seconds(now - p.seen));
		env->DeleteLocalRef(a);
	}
}

JNI(jstring, nativeGetJSON)(JNIEnv *env, jobject)
{
	static const char *altitudeTypes[] = {"", "", "barometric", "gnss"}, *speedTypes[] = {"", "", "ground", "indicated", "true"};
	std::string j = "{\"aircraft\":[";
	Clock::time_point now = Clock::now();
	{
		std::lock_guard<std::mutex> l(S.mutex);
		bool first = true;
		for(auto &e : S.planes)
		{
			const Plane &p = e.second;
			if(!fresh(p, now) || !inRange(p))
				continue;
			appendf(j, "%s\n{\"icao\":\"%06X\"", first ? "" : ",", e.first);
			first = false;
			if(!p.callsign.empty())
				appendf(j, ",\"callsign\":\"%s\"", p.callsign.c_str());
			if(!p.category.empty())
				appendf(j, ",\"category\":\"%s\"", p.category.c_str());
			if(p.latLonValid)
			{
				j += ",\"lat\":";
				appendFixed(j, p.lat, 5);
				j += ",\"lon\":";
				appendFixed(j, p.lon, 5);
			}
			if(p.altitudeType >= BAROMETRIC)
				appendf(j, ",\"altitude\":%d,\"altitudeType\":\"%s\"", p.altitude, altitudeTypes[p.altitudeType]);
			if(p.speedType >= GROUND_SPEED)
				appendf(j, ",\"speed\":%ld,\"speedType\":\"%s\"", lround(p.speed), speedTypes[p.speedType]);
			if(!isnan(p.track))
			{
				j += ",\"track\":";
				appendFixed(j, p.track, 1);
			}
			appendf(j, ",\"age\":%d", seconds(now - p.seen));
			if(p.latLonValid)
				appendf(j, ",\"latLonAge\":%d", seconds(now - p.posTime));
			j += "}";
		}
	}
	j += "\n]}\n";
	return env->NewStringUTF(j.c_str());
}

JNI(jstring, nativeGetRecordedData)(JNIEnv *env, jobject)
{
	std::string j = "{\"receiverLat\":";
	{
		std::lock_guard<std::mutex> l(S.mutex);
		appendFixed(j, S.rxLat, 6);
		j += ",\"receiverLon\":";
		appendFixed(j, S.rxLon, 6);
		j += ",\"frames\":[\n" + S.recorded + (S.recorded.empty() ? "" : "\n") + "]}\n";
	}
	return env->NewStringUTF(j.c_str());
}

/*
 * Stand-in for the VoIP engine library libVoGo.so that com.gl.softphone.SoftManager loads.
 * Only the native methods the app reaches are here. It opens no network connection: register and
 * call are answered here with SIP codes, after short delays, on a native thread, through the
 * CallStateListener given to registerCallback (type 1 register, type 3 call).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) JNIEXPORT JNICALL Java_com_gl_softphone_SoftManager_##name

#define TYPE_REGISTER 1
#define TYPE_CALL 3
#define REG_OK 11		/* SoftManager.LinphoneRegistrationOk */
#define REG_FAILED 12		/* SoftManager.LinphoneRegistrationFailed */
#define STEP_MS 300		/* delay before each event */
#define MD5_EMPTY "d41d8cd98f00b204e9800998ecf8427e"

struct event {
	int type, state, code;
	const char *reason;
};

/* Events one native thread delivers in turn, unless the session moved on meanwhile. */
struct job {
	jobject listener;	/* the thread's own global reference */
	unsigned generation;
	int count;
	struct event events[3];
};

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned g_generation;	/* bumped by spInit, handupCall, spDestroy: pending events are dropped */
static jobject g_call_listener;	/* CallStateListener */
static jobject g_log_listener;	/* LogStateListener */
static int g_mic_muted;

/* Engine settings: getConfig copies them into TgoConfig/VqeConfig/RtpConfig, setConfig back. */
static jint g_cfg[10] = { 0, 0, 1, 0, 1, 0, 1, 1, 0, 60 };
static jboolean g_fix_low_payload = JNI_TRUE;
static const struct {
	int object;		/* 0 TgoConfig, 1 VqeConfig, 2 RtpConfig */
	const char *name;
} g_cfg_fields[10] = {
	{ 0, "ucPhoneProtocol" }, { 0, "ucEmodelEnable" }, { 0, "ucRealTimeType" }, { 0, "ucVideoEnable" },
	{ 1, "Agc_enable" }, { 1, "Agc_Rx_enable" }, { 1, "Ec_enable" }, { 1, "Ns_enable" },
	{ 1, "Ns_Rx_enable" }, { 2, "uiRTPTimeout" },
};

jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	g_vm = vm;
	return JNI_VERSION_1_6;
}

static void copy_string(JNIEnv *env, jstring s, char *buf, size_t size)
{
	const char *c;

	buf[0] = '\0';
	if (s == NULL || (c = (*env)->GetStringUTFChars(env, s, NULL)) == NULL)
		return;
	snprintf(buf, size, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void set_ref(JNIEnv *env, jobject *slot, jobject obj)
{
	if (*slot != NULL)
		(*env)->DeleteGlobalRef(env, *slot);
	*slot = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* A log line to the LogStateListener, on the calling thread. */
static void log_line(JNIEnv *env, const char *summary, const char *detail)
{
	jclass cls;
	jmethodID method;
	jstring s, d;

	if (g_log_listener == NULL)
		return;
	cls = (*env)->GetObjectClass(env, g_log_listener);
	method = (*env)->GetMethodID(env, cls, "logBack", "(Ljava/lang/String;Ljava/lang/String;I)V");
	if (method != NULL) {
		s = (*env)->NewStringUTF(env, summary);
		d = (*env)->NewStringUTF(env, detail);
		(*env)->CallVoidMethod(env, g_log_listener, method, s, d, 1);
		(*env)->DeleteLocalRef(env, s);
		(*env)->DeleteLocalRef(env, d);
	}
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
}

static void drop_pending(void)
{
	pthread_mutex_lock(&g_lock);
	g_generation++;
	pthread_mutex_unlock(&g_lock);
}

static int still_wanted(unsigned generation)
{
	int wanted;

	pthread_mutex_lock(&g_lock);
	wanted = generation == g_generation;
	pthread_mutex_unlock(&g_lock);
	return wanted;
}

static void sleep_ms(long ms)
{
	struct timespec ts = { ms / 1000, (ms % 1000) * 1000000L };

	while (nanosleep(&ts, &ts) != 0)
		;
}

static void *run_job(void *arg)
{
	struct job *job = arg;
	JNIEnv *env;
	jclass cls;
	jmethodID method;
	jstring reason;
	int i;

	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK) {
		free(job);
		return NULL;
	}
	cls = (*env)->GetObjectClass(env, job->listener);
	method = (*env)->GetMethodID(env, cls, "callState", "(IILjava/lang/String;I)V");
	for (i = 0; method != NULL && i < job->count; i++) {
		sleep_ms(STEP_MS);
		if (!still_wanted(job->generation))
			break;
		reason = (*env)->NewStringUTF(env, job->events[i].reason);
		(*env)->CallVoidMethod(env, job->listener, method, job->events[i].type,
				       job->events[i].state, reason, job->events[i].code);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*env)->DeleteLocalRef(env, reason);
	}
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
	(*env)->DeleteGlobalRef(env, job->listener);
	free(job);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

static void start_job(JNIEnv *env, const struct event *events, int count)
{
	struct job *job;
	pthread_t thread;
	pthread_attr_t attr;

	if (g_call_listener == NULL || (job = calloc(1, sizeof(*job))) == NULL) {
		log_line(env, "engine", "no call listener, event dropped");
		return;
	}
	job->listener = (*env)->NewGlobalRef(env, g_call_listener);
	pthread_mutex_lock(&g_lock);
	job->generation = g_generation;
	pthread_mutex_unlock(&g_lock);
	job->count = count;
	memcpy(job->events, events, count * sizeof(*events));

	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	if (pthread_create(&thread, &attr, run_job, job) != 0) {
		(*env)->DeleteGlobalRef(env, job->listener);
		free(job);
	}
	pthread_attr_destroy(&attr);
}

/* Int or boolean field by name; a missing field is skipped. */
static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID id = (*env)->GetFieldID(env, cls, name, sig);

	if (id == NULL)
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
	return id;
}

jint FN(loadMediaEngine)(JNIEnv *env, jobject self, jint resampling_rate)
{
	return 0;
}

void FN(setAndroidContext)(JNIEnv *env, jobject self, jobject context)
{
	/* the local engine needs nothing from the application context */
}

void FN(registerCallback)(JNIEnv *env, jobject self, jobject listener)
{
	set_ref(env, &g_call_listener, listener);
}

jint FN(registerLogCallBack)(JNIEnv *env, jobject self, jobject listener)
{
	set_ref(env, &g_log_listener, listener);
	return 0;
}

jint FN(spInit)(JNIEnv *env, jobject self, jstring key_file, jstring protocol, jstring product,
		jstring version)
{
	char p[64], v[64], detail[160];

	drop_pending();
	g_mic_muted = 0;
	copy_string(env, product, p, sizeof(p));
	copy_string(env, version, v, sizeof(v));
	snprintf(detail, sizeof(detail), "product %s version %s", p, v);
	log_line(env, "spInit", detail);
	return 0;
}

void FN(spDestroy)(JNIEnv *env, jobject self)
{
	drop_pending();
	log_line(env, "spDestroy", "engine stopped");
	set_ref(env, &g_call_listener, NULL);
	set_ref(env, &g_log_listener, NULL);
	g_mic_muted = 0;
}

jint FN(getConfig)(JNIEnv *env, jobject self, jobject tgo, jobject vqe, jobject rtp)
{
	jobject objects[3] = { tgo, vqe, rtp };
	jfieldID id;
	int i;

	if (tgo == NULL || vqe == NULL || rtp == NULL)
		return -1;
	for (i = 0; i < 10; i++) {
		id = field(env, objects[g_cfg_fields[i].object], g_cfg_fields[i].name, "I");
		if (id != NULL)
			(*env)->SetIntField(env, objects[g_cfg_fields[i].object], id, g_cfg[i]);
	}
	if ((id = field(env, rtp, "uiFixLowPayload", "Z")) != NULL)
		(*env)->SetBooleanField(env, rtp, id, g_fix_low_payload);
	return 0;
}

/* vigo: this engine has no video. */
void FN(setConfig)(JNIEnv *env, jobject self, jobject tgo, jobject vigo, jobject vqe, jobject rtp)
{
	jobject objects[3] = { tgo, vqe, rtp };
	jfieldID id;
	char detail[96];
	int i;

	for (i = 0; i < 10; i++) {
		if (objects[g_cfg_fields[i].object] == NULL)
			continue;
		id = field(env, objects[g_cfg_fields[i].object], g_cfg_fields[i].name, "I");
		if (id != NULL)
			g_cfg[i] = (*env)->GetIntField(env, objects[g_cfg_fields[i].object], id);
	}
	if (rtp != NULL && (id = field(env, rtp, "uiFixLowPayload", "Z")) != NULL)
		g_fix_low_payload = (*env)->GetBooleanField(env, rtp, id);
	snprintf(detail, sizeof(detail), "realtime %d rtp timeout %d", (int)g_cfg[2], (int)g_cfg[9]);
	log_line(env, "setConfig", detail);
}

/* 200 for a user with a non-empty password (md5 of "" is refused), else 403. */
jint FN(register)(JNIEnv *env, jobject self, jstring server, jstring user, jstring md5_pwd,
		  jstring display_name, jboolean re_register_on_error)
{
	char host[128], name[64], pwd[64], detail[224];
	struct event ev = { TYPE_REGISTER, REG_FAILED, 403, "Forbidden" };

	copy_string(env, server, host, sizeof(host));
	copy_string(env, user, name, sizeof(name));
	copy_string(env, md5_pwd, pwd, sizeof(pwd));
	if (name[0] != '\0' && pwd[0] != '\0' && strcmp(pwd, MD5_EMPTY) != 0) {
		ev.state = REG_OK;
		ev.code = 200;
		ev.reason = "OK";
	}
	snprintf(detail, sizeof(detail), "%s@%s -> %d", name, host, ev.code);
	log_line(env, "register", detail);
	start_job(env, &ev, 1);
	return 0;
}

/* Session progress, ringing, then answered; state counts the set-up steps. */
void FN(call)(JNIEnv *env, jobject self, jstring number)
{
	static const struct event steps[3] = {
		{ TYPE_CALL, 1, 183, "Session Progress" },
		{ TYPE_CALL, 2, 180, "Ringing" },
		{ TYPE_CALL, 3, 200, "OK" },
	};
	char dst[64];

	copy_string(env, number, dst, sizeof(dst));
	log_line(env, "call", dst);
	start_job(env, steps, 3);
}

/* A local hang-up raises no event; events still pending are dropped. */
void FN(handupCall)(JNIEnv *env, jobject self)
{
	drop_pending();
	log_line(env, "handupCall", "call ended locally");
}

void FN(muteMic)(JNIEnv *env, jobject self, jboolean mute)
{
	g_mic_muted = mute == JNI_TRUE;
	log_line(env, "muteMic", g_mic_muted ? "microphone muted" : "microphone on");
}

void FN(sendDTMF)(JNIEnv *env, jobject self, jchar digit)
{
	char detail[16];

	snprintf(detail, sizeof(detail), "digit %c", (char)digit);
	log_line(env, "sendDTMF", detail);
}

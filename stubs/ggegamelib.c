/*
 * Stand-in for the native game engine libggegamelib (the engine itself is not rebuilt here).
 * It holds every native method of com.pelvotia.gamelib.GGEGameLib; each one only reports its
 * name, the GL thread it was given and its arguments through android.util.Log (tag
 * "GGEGameLib"), so tests and the example can read what the engine received. run() reports
 * and returns at once.
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, jobject thread, const char *call, const char *args)
{
	char line[512];
	char name[128] = "null";
	if (thread != NULL)
	{
		jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
		jmethodID getName = (*env)->GetMethodID(env, threadClass, "getName", "()Ljava/lang/String;");
		jstring threadName = (jstring)(*env)->CallObjectMethod(env, thread, getName);
		const char *chars = (*env)->GetStringUTFChars(env, threadName, NULL);
		snprintf(name, sizeof(name), "%s", chars);
		(*env)->ReleaseStringUTFChars(env, threadName, chars);
	}
	snprintf(line, sizeof(line), "%s %s%s", call, name, args);

	jclass logClass = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, logClass, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, logClass, d, (*env)->NewStringUTF(env, "GGEGameLib"), (*env)->NewStringUTF(env, line));
}

#define NAME(m) Java_com_pelvotia_gamelib_GGEGameLib_##m
#define CALL_WITH_THREAD(m) \
	JNIEXPORT void JNICALL NAME(m)(JNIEnv *env, jclass cls, jobject t) { report(env, t, #m, ""); }

CALL_WITH_THREAD(surfaceCreated)
CALL_WITH_THREAD(run)
CALL_WITH_THREAD(onLongPress)
CALL_WITH_THREAD(onVideoEnd)
CALL_WITH_THREAD(onBackBtnClick)
CALL_WITH_THREAD(onLibMainMenuTap)
CALL_WITH_THREAD(onBuyFailed)
CALL_WITH_THREAD(onBuyEnd)
CALL_WITH_THREAD(onResume)
CALL_WITH_THREAD(onPause)
CALL_WITH_THREAD(shutdown)
CALL_WITH_THREAD(saveUserData)

JNIEXPORT void JNICALL NAME(sizeChanged)(JNIEnv *env, jclass cls, jobject t, jint width, jint height)
{
	char args[128];
	snprintf(args, sizeof(args), " %d %d", width, height);
	report(env, t, "sizeChanged", args);
}

JNIEXPORT void JNICALL NAME(handleKeyEvent)(JNIEnv *env, jclass cls, jobject t, jint keyCode, jint action)
{
	char args[128];
	snprintf(args, sizeof(args), " %d %d", keyCode, action);
	report(env, t, "handleKeyEvent", args);
}

JNIEXPORT void JNICALL NAME(handleTouchEvent)(JNIEnv *env, jclass cls, jobject t, jfloat x, jfloat y,
		jint action, jint id, jint width, jint height)
{
	char args[160];
	snprintf(args, sizeof(args), " %.1f %.1f %d %d %d %d", x, y, action, id, width, height);
	report(env, t, "handleTouchEvent", args);
}

JNIEXPORT void JNICALL NAME(handleAccelerometerEvent)(JNIEnv *env, jclass cls, jobject t, jfloat x, jfloat y, jfloat z)
{
	char args[160];
	snprintf(args, sizeof(args), " %.2f %.2f %.2f", x, y, z);
	report(env, t, "handleAccelerometerEvent", args);
}

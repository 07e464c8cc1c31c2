/*
 * Stand-in for the card maker's native SDIOLib, which can't be had: the seven JNI methods of
 * com.bralevo.lib.TempSysIO. Each 512-byte request is written into TEMP_SYS.DFI, handed to the
 * microSD card stand-in (card.c), and the card's 512-byte reply is written into the same place,
 * where ndkWaitForReply reads it back. While logging is on, each read and write goes to
 * android.util.Log under the tag "SDIOLib", as a native library's lines go to logcat.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define FRAME 512

void card_answer(const char *folder, const unsigned char *request, unsigned char *reply);

static int fd = -1;
static int lastError = 0;
static int logging = 0;
static char folder[4096];

static void logFrame(JNIEnv *env, const char *what, const unsigned char *frame)
{
	char line[128];
	int n = snprintf(line, sizeof line, "%s:", what);
	for (int i = 0; i < 16; i++)
		n += snprintf(line + n, sizeof line - n, " %02X", frame[i]);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "SDIOLib"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNICALL Java_com_bralevo_lib_TempSysIO_ndkOpenFile(JNIEnv *env, jobject self, jbyte procId, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	fd = open(p, O_RDWR);
	lastError = errno;
	strncpy(folder, p, sizeof folder - 1);
	char *slash = strrchr(folder, '/');
	if (slash)
		slash[1] = 0;
	else
		folder[0] = 0;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return fd;
}

JNIEXPORT jint JNICALL Java_com_bralevo_lib_TempSysIO_ndkCloseFile(JNIEnv *env, jobject self)
{
	int ret = close(fd);
	lastError = errno;
	fd = -1;
	return ret;
}

JNIEXPORT jboolean JNICALL Java_com_bralevo_lib_TempSysIO_ndkWriteFile(JNIEnv *env, jobject self, jbyteArray buf)
{
	unsigned char request[FRAME], reply[FRAME];
	(*env)->GetByteArrayRegion(env, buf, 0, FRAME, (jbyte *)request);
	if (pwrite(fd, request, FRAME, 0) != FRAME) {
		lastError = errno;
		return JNI_FALSE;
	}
	if (logging)
		logFrame(env, "write", request);
	card_answer(folder, request, reply);
	if (pwrite(fd, reply, FRAME, 0) != FRAME) {
		lastError = errno;
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_bralevo_lib_TempSysIO_ndkWaitForReply(JNIEnv *env, jobject self, jbyteArray buf)
{
	unsigned char reply[FRAME];
	ssize_t n = pread(fd, reply, FRAME, 0);
	if (n < 0) {
		lastError = errno;
		return -1;
	}
	(*env)->SetByteArrayRegion(env, buf, 0, (jsize)n, (jbyte *)reply);
	if (logging && n == FRAME)
		logFrame(env, "read", reply);
	return (jint)n;
}

JNIEXPORT jboolean JNICALL Java_com_bralevo_lib_TempSysIO_ndkRewindToBeginning(JNIEnv *env, jobject self)
{
	if (lseek(fd, 0, SEEK_SET) < 0) {
		lastError = errno;
		return JNI_FALSE;
	}
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_bralevo_lib_TempSysIO_ndkLogging(JNIEnv *env, jobject self, jboolean doLog)
{
	logging = doLog;
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_bralevo_lib_TempSysIO_ndkLastErrorString(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, strerror(lastError));
}

/*
 * Stand-in for the game's native engine (libgame), which is not rebuilt here.
 * Each JNI method that the Java side calls prints one line with its name and arguments through
 * Java's System.out, e.g. "nativeReadyReply(0)", and returns true.
 * Argument types: 's' jstring, 'i' jint, 'z' jboolean, 'b' jbyteArray (printed as text).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void append(char **line, size_t *len, const char *text)
{
	size_t n = strlen(text);
	*line = realloc(*line, *len + n + 1);
	memcpy(*line + *len, text, n + 1);
	*len += n;
}

static jboolean say(JNIEnv *env, const char *name, const char *types, ...)
{
	char *line = NULL, number[16];
	size_t len = 0;
	va_list ap;
	va_start(ap, types);
	append(&line, &len, name);
	append(&line, &len, "(");
	for (const char *t = types; *t; t++) {
		if (t != types)
			append(&line, &len, ", ");
		if (*t == 's') {
			jstring s = va_arg(ap, jstring);
			const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
			append(&line, &len, chars ? chars : "null");
			if (chars)
				(*env)->ReleaseStringUTFChars(env, s, chars);
		} else if (*t == 'b') {
			jbyteArray bytes = va_arg(ap, jbyteArray);
			jsize n = (*env)->GetArrayLength(env, bytes);
			char *text = calloc(n + 1, 1);
			(*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)text);
			append(&line, &len, text);
			free(text);
		} else if (*t == 'i') {
			snprintf(number, sizeof number, "%d", va_arg(ap, jint));
			append(&line, &len, number);
		} else {
			append(&line, &len, va_arg(ap, int) ? "true" : "false");
		}
	}
	va_end(ap);
	append(&line, &len, ")");

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jobject out = (*env)->GetStaticObjectField(env, system, (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
	jclass stream = (*env)->GetObjectClass(env, out);
	jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
	free(line);
	return JNI_TRUE;
}

#define S jstring
#define NC(m) JNIEXPORT jboolean JNICALL Java_com_ValteVik_network_NetworkClient_##m
#define NC2(m) JNIEXPORT jboolean JNICALL Java_com_ValteVik_network_NetworkClient2_##m
#define RMP(m) JNIEXPORT jboolean JNICALL Java_com_ValteVik_RMNetwork_RuneMasterPuzzle_##m

/* com.ValteVik.network.NetworkClient: the game server's replies */
NC(nativeLoginReply)(JNIEnv *e, jclass c, S a, S b, S d, S f, S g, S h, S i, S j, S k)
{ return say(e, "nativeLoginReply", "sssssssss", a, b, d, f, g, h, i, j, k); }
NC(nativeQueryProfileReply)(JNIEnv *e, jclass c, S a, S b, S d, S f, S g, S h, S i, S j, S k, S l, S m, S n, S o, S p, S q, S r, S s, S t, S u)
{ return say(e, "nativeQueryProfileReply", "sssssssssssssssssss", a, b, d, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u); }
NC(nativeMatchReply)(JNIEnv *e, jclass c, S a, S b, S d, S f, S g, S h, S i, S j, S k, S l, S m, S n)
{ return say(e, "nativeMatchReply", "ssssssssssss", a, b, d, f, g, h, i, j, k, l, m, n); }
NC(nativeReadyReply)(JNIEnv *e, jclass c, S a) { return say(e, "nativeReadyReply", "s", a); }
NC(nativeReadyNoti)(JNIEnv *e, jclass c, S a) { return say(e, "nativeReadyNoti", "s", a); }
NC(nativeGameStartNoti)(JNIEnv *e, jclass c, S a, S b, S d, S f, S g, S h, S i, S j, S k)
{ return say(e, "nativeGameStartNoti", "sssssssss", a, b, d, f, g, h, i, j, k); }
NC(nativeExitReply)(JNIEnv *e, jclass c, S a) { return say(e, "nativeExitReply", "s", a); }
NC(nativeSendDataText)(JNIEnv *e, jclass c, S a) { return say(e, "nativeSendDataText", "s", a); }
NC(nativeSendDataTextReply)(JNIEnv *e, jclass c, S a) { return say(e, "nativeSendDataTextReply", "s", a); }
NC(nativeGameResultNoti)(JNIEnv *e, jclass c, S a, S b, S d, S f, S g, S h, S i, S j, S k, S l, S m, S n, S o, S p, S q, S r, S s, S t)
{ return say(e, "nativeGameResultNoti", "ssssssssssssssssss", a, b, d, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t); }
NC(nativeDisconnectNoti)(JNIEnv *e, jclass c) { return say(e, "nativeDisconnectNoti", ""); }
NC(nativeConnectFail)(JNIEnv *e, jclass c) { return say(e, "nativeConnectFail", ""); }
NC(nativeQueryStatusReply)(JNIEnv *e, jclass c, S a, S b, S d) { return say(e, "nativeQueryStatusReply", "sss", a, b, d); }
NC(nativeErrorReply)(JNIEnv *e, jclass c, S a, S b) { return say(e, "nativeErrorReply", "ss", a, b); }
NC(nativeMatchTryAck)(JNIEnv *e, jclass c, S a, S b) { return say(e, "nativeMatchTryAck", "ss", a, b); }
NC(nativeGameStatusNoti)(JNIEnv *e, jclass c, S a) { return say(e, "nativeGameStatusNoti", "s", a); }
NC(nativeBuyItemReply)(JNIEnv *e, jclass c, S a, S b, S d, S f) { return say(e, "nativeBuyItemReply", "ssss", a, b, d, f); }
NC(nativeMessageSender)(JNIEnv *e, jclass c, S a, S b) { return say(e, "nativeMessageSender", "ss", a, b); }
NC(nativeMessageSenderReply)(JNIEnv *e, jclass c, S a) { return say(e, "nativeMessageSenderReply", "s", a); }

/* com.ValteVik.network.NetworkClient2: the match server's commands */
NC2(nativeMatchGame)(JNIEnv *e, jclass c, S a, S b, S d, S f, S g, S h, S i, S j)
{ return say(e, "nativeMatchGame", "ssssssss", a, b, d, f, g, h, i, j); }
NC2(_1native_1startGame)(JNIEnv *e, jclass c) { return say(e, "_native_startGame", ""); }
NC2(_1native_1receiveData)(JNIEnv *e, jclass c, jbyteArray a) { return say(e, "_native_receiveData", "b", a); }
NC2(nativeResultGame)(JNIEnv *e, jclass c, S a, S b, S d, S f, S g, S h, S i)
{ return say(e, "nativeResultGame", "sssssss", a, b, d, f, g, h, i); }
NC2(_1native_1exitServer)(JNIEnv *e, jclass c) { return say(e, "_native_exitServer", ""); }
NC2(nativeReceiveException)(JNIEnv *e, jclass c, S a) { return say(e, "nativeReceiveException", "s", a); }

/* the leaderboard screens' quit */
JNIEXPORT jboolean JNICALL Java_com_ValteVik_RMNetwork_LeaderBoardListActivity_nativeQuitGame(JNIEnv *e, jclass c)
{ return say(e, "nativeQuitGame", ""); }
JNIEXPORT jboolean JNICALL Java_com_ValteVik_RMNetwork_TopRankListActivity_nativeQuitGame(JNIEnv *e, jclass c)
{ return say(e, "nativeQuitGame", ""); }

/* com.ValteVik.RMNetwork.RuneMasterPuzzle: the leaderboard client's events */
RMP(nativeOnLeaderBoardLogin)(JNIEnv *e, jclass c) { return say(e, "nativeOnLeaderBoardLogin", ""); }
RMP(nativeOnLeaderBoardLoginCancelled)(JNIEnv *e, jclass c) { return say(e, "nativeOnLeaderBoardLoginCancelled", ""); }
RMP(nativeOnNeedExitApplication)(JNIEnv *e, jclass c) { return say(e, "nativeOnNeedExitApplication", ""); }
RMP(nativeOnNeedLoginDialog)(JNIEnv *e, jclass c, jboolean a) { return say(e, "nativeOnNeedLoginDialog", "z", a); }
RMP(nativeOnRegisterEmailResult)(JNIEnv *e, jclass c, jboolean a) { return say(e, "nativeOnRegisterEmailResult", "z", a); }
RMP(nativeOnSendMyScoreResult)(JNIEnv *e, jclass c, jint a, jint b, S d) { return say(e, "nativeOnSendMyScoreResult", "iis", a, b, d); }
RMP(nativeOnGameCenterAccountChecked)(JNIEnv *e, jclass c, jboolean a) { return say(e, "nativeOnGameCenterAccountChecked", "z", a); }
RMP(nativeOnMyProfileReceived)(JNIEnv *e, jclass c, jboolean a, S b) { return say(e, "nativeOnMyProfileReceived", "zs", a, b); }
RMP(nativeOnSyncPurchaseInfoResult)(JNIEnv *e, jclass c, jboolean a) { return say(e, "nativeOnSyncPurchaseInfoResult", "z", a); }
RMP(nativeOnSyncGiftInfoResult)(JNIEnv *e, jclass c, jboolean a) { return say(e, "nativeOnSyncGiftInfoResult", "z", a); }
RMP(nativeOnImageDownloadResult)(JNIEnv *e, jclass c, jint a, jboolean b, S d) { return say(e, "nativeOnImageDownloadResult", "izs", a, b, d); }
RMP(nativeOnFreeChargeResult)(JNIEnv *e, jclass c, jint a, jboolean b, jboolean d, jint f, jint g)
{ return say(e, "nativeOnFreeChargeResult", "izzii", a, b, d, f, g); }

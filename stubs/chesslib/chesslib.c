/*
 * Stand-in for the native chess engine library "chesslib", which is not available.
 * Each native method of com.belvetia.chess.free.engine.ChessEngine is forwarded to the static
 * method of the same name and argument types in the Java class chesslib.Engine (stubs/chesslib).
 */
#include <jni.h>

#define MOVE "Lcom/belvetia/chess/free/Move;"
#define FN(type, name) JNIEXPORT type JNICALL Java_com_belvetia_chess_free_engine_ChessEngine_##name

static jclass engine; /* global ref, found with the loader of the class that loaded this library */

static jclass lookup(JNIEnv *env) {
	jclass c = (*env)->FindClass(env, "chesslib/Engine");
	if (c == NULL) return NULL;
	jclass g = (*env)->NewGlobalRef(env, c);
	(*env)->DeleteLocalRef(env, c);
	return g;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	engine = lookup(env);
	if (engine == NULL) (*env)->ExceptionClear(env); /* tried again on first use */
	return JNI_VERSION_1_6;
}

/* The static method, or NULL with a Java exception pending. */
static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
	if (engine == NULL && (engine = lookup(env)) == NULL) return NULL;
	return (*env)->GetStaticMethodID(env, engine, name, sig);
}

#define CALL(kind, fail, name, sig, ...) \
	jmethodID id = method(env, name, sig); \
	return id == NULL ? fail : (*env)->CallStatic##kind##Method(env, engine, id, ##__VA_ARGS__)
#define CALLV(name, sig, ...) \
	jmethodID id = method(env, name, sig); \
	if (id != NULL) (*env)->CallStaticVoidMethod(env, engine, id, ##__VA_ARGS__)

FN(jint, getResultCode)(JNIEnv *env, jobject self) { CALL(Int, 0, "getResultCode", "()I"); }
FN(void, cancelSearch)(JNIEnv *env, jobject self) { CALLV("cancelSearch", "()V"); }
FN(void, initEngine)(JNIEnv *env, jobject self, jstring path) { CALLV("initEngine", "(Ljava/lang/String;)V", path); }
FN(void, clearGameBoard)(JNIEnv *env, jobject self) { CALLV("clearGameBoard", "()V"); }
FN(void, displayBoard)(JNIEnv *env, jobject self, jint n) { CALLV("displayBoard", "(I)V", n); }
FN(jboolean, isCurrentPlayerInCheck)(JNIEnv *env, jobject self) { CALL(Boolean, JNI_FALSE, "isCurrentPlayerInCheck", "()Z"); }
FN(void, undoMove)(JNIEnv *env, jobject self, jobject m) { CALLV("undoMove", "(" MOVE ")V", m); }
FN(void, newGame)(JNIEnv *env, jobject self) { CALLV("newGame", "()V"); }
FN(jboolean, isMoveValid)(JNIEnv *env, jobject self, jobject m) { CALL(Boolean, JNI_FALSE, "isMoveValid", "(" MOVE ")Z", m); }
FN(void, playHumanMove)(JNIEnv *env, jobject self, jobject m) { CALLV("playHumanMove", "(" MOVE ")V", m); }
FN(void, setTimeConstraints)(JNIEnv *env, jobject self, jint full, jint minutes, jint inc) {
	CALLV("setTimeConstraints", "(III)V", full, minutes, inc);
}
FN(jstring, playComputerMove)(JNIEnv *env, jobject self, jobject m, jint colour, jfloat ratio, jint own, jint other) {
	/* a float travels through C varargs as a double, which is what CallStatic*Method reads for F */
	CALL(Object, NULL, "playComputerMove", "(" MOVE "IFII)Ljava/lang/String;", m, colour, (jdouble) ratio, own, other);
}

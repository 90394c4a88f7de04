/*
 * Stand-in for the game engine's native library, which can't be had here: the JNI side of
 * net.zaldetix.snwLibs.snwSystem.SetMemoryInfo. It takes the memory values it is handed (total,
 * available, threshold, Dalvik, native, other; in kB) and records them, joined by ",", in the
 * system property "snwlibs.SetMemoryInfo", where its host reads them back.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

JNIEXPORT void JNICALL Java_net_zaldetix_snwLibs_snwSystem_SetMemoryInfo(JNIEnv *env, jclass cls, jobjectArray values)
{
	char joined[512] = "";
	jsize count = values == NULL ? 0 : (*env)->GetArrayLength(env, values);
	for (jsize i = 0; i < count && i < 8; i++) {
		jstring value = (jstring) (*env)->GetObjectArrayElement(env, values, i);
		const char *text = value == NULL ? "null" : (*env)->GetStringUTFChars(env, value, NULL);
		snprintf(joined + strlen(joined), sizeof joined - strlen(joined), i == 0 ? "%.40s" : ",%.40s", text);
		if (value != NULL)
			(*env)->ReleaseStringUTFChars(env, value, text);
	}
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID setProperty = (*env)->GetStaticMethodID(env, system, "setProperty",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	(*env)->CallStaticObjectMethod(env, system, setProperty, (*env)->NewStringUTF(env, "snwlibs.SetMemoryInfo"),
			(*env)->NewStringUTF(env, joined));
}

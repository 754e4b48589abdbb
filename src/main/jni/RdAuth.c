/* Native half of com.rd.auth.RdAuth: HTTP to the auth server named by RDAUTH_SERVER (host:port). */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static int granted;
static char flags[64], key[256];

/* Posts body to path; returns the answer's body (malloc'd) or NULL */
static char *post(const char *path, const char *body)
{
	char host[256], port[16], *res = NULL, *head;
	const char *server = getenv("RDAUTH_SERVER");
	struct addrinfo *ai;
	int fd, n, len = 0;

	if (!server || sscanf(server, "%255[^:]:%15s", host, port) != 2 || getaddrinfo(host, port, NULL, &ai))
		return NULL;
	fd = socket(ai->ai_family, SOCK_STREAM, 0);
	if (fd >= 0 && !connect(fd, ai->ai_addr, ai->ai_addrlen)) {
		dprintf(fd, "POST %s HTTP/1.0\r\nContent-Length: %zu\r\n\r\n%s", path, strlen(body), body);
		res = malloc(65536);
		while (len < 65535 && (n = read(fd, res + len, 65535 - len)) > 0)
			len += n;
		res[len] = 0;
		if ((head = strstr(res, "\r\n\r\n")))
			memmove(res, head + 4, strlen(head + 4) + 1);
	}
	if (fd >= 0)
		close(fd);
	freeaddrinfo(ai);
	return res;
}

/* Reads the value after name in json with format, as sscanf does */
static int json(const char *json, const char *name, const char *format, void *out)
{
	const char *at = strstr(json, name);
	return at && sscanf(at + strlen(name), format, out) == 1;
}

static char *text(JNIEnv *env, jstring value, char *out, int size)
{
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return out;
}

static void callback(JNIEnv *env, jclass cls, const char *name, const char *arg)
{
	(*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, name, "(Ljava/lang/String;)V"),
		arg ? (*env)->NewStringUTF(env, arg) : NULL);
}

JNIEXPORT void JNICALL Java_com_rd_auth_RdAuth_checkAppkey(JNIEnv *env, jclass cls, jstring appKey,
	jstring appSecret, jstring packageName, jstring authString, jstring pass)
{
	char body[2048], name[256], auth[512], pw[256], secret[256] = "", *res;
	int code = 0;

	snprintf(body, sizeof(body), "appkey=%s\npackage=%s\nauth=%s\npass=%s\n", text(env, appKey, key, 256),
		text(env, packageName, name, 256), text(env, authString, auth, 512), text(env, pass, pw, 256));
	granted = 0;
	flags[0] = 0;
	if (!(res = post("/auth", body)))
		return;
	if (json(res, "\"code\"", " : %d", &code) && code == 200) {
		granted = 1;
		json(res, "\"enable\"", " : \"%63[^\"]", flags);
		json(res, "\"appSecret\"", " : \"%255[^\"]", secret);
		callback(env, cls, "saveData", secret);
	}
	free(res);
}

JNIEXPORT jstring JNICALL Java_com_rd_auth_RdAuth_enable(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, flags);
}

JNIEXPORT jboolean JNICALL Java_com_rd_auth_RdAuth_inited(JNIEnv *env, jclass cls)
{
	return granted;
}

JNIEXPORT void JNICALL Java_com_rd_auth_RdAuth_getLiveRtmp(JNIEnv *env, jclass cls, jstring uid)
{
	char body[600], id[256], *res;

	snprintf(body, sizeof(body), "appkey=%s\nuid=%s\n", key, text(env, uid, id, 256));
	res = post("/live", body);
	callback(env, cls, "getJniRtmp", res);
	free(res);
}

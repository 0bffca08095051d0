/*
 * Stand-in for the native proxy core "mihomo" (System.loadLibrary("mihomo")), which no registry
 * serves: a plain JNI library with the three calls the app makes.
 *
 * NodeProbeNative.testNode reads "server" (a string) and "port" (a number) from the request JSON,
 * opens a TCP connection to them with a 5 s timeout and answers {"ok":true,"delay":<ms>}, or
 * {"ok":false,"error":"<why>"} when it can't connect or the request lacks them.
 * MihomoNetworkRecovery.resetNetwork and verifyNetwork answer 0: reset done, proxy verified.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define TIMEOUT_MS 5000

/* The text after "key" and its colon, or NULL. */
static const char *field(const char *json, const char *key) {
  char quoted[32];
  snprintf(quoted, sizeof quoted, "\"%s\"", key);
  const char *at = strstr(json, quoted);
  if (!at) return NULL;
  at += strlen(quoted);
  while (*at == ' ' || *at == '\t' || *at == '\n' || *at == '\r') at++;
  if (*at != ':') return NULL;
  at++;
  while (*at == ' ' || *at == '\t' || *at == '\n' || *at == '\r') at++;
  return at;
}

static long now_ms(void) {
  struct timespec ts;
  clock_gettime(CLOCK_MONOTONIC, &ts);
  return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

/* Connects to server:port; returns NULL and the delay, or why it failed. */
static const char *probe(const char *server, const char *port, long *delay) {
  struct addrinfo hints = {0}, *addresses;
  hints.ai_socktype = SOCK_STREAM;
  int status = getaddrinfo(server, port, &hints, &addresses);
  if (status != 0) return gai_strerror(status);
  long start = now_ms();
  const char *error = "no address";
  for (struct addrinfo *a = addresses; a; a = a->ai_next) {
    int fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
    if (fd < 0) { error = strerror(errno); continue; }
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    int rc = connect(fd, a->ai_addr, a->ai_addrlen);
    if (rc != 0 && errno == EINPROGRESS) {
      struct pollfd p = {fd, POLLOUT, 0};
      rc = poll(&p, 1, TIMEOUT_MS);
      if (rc == 0) { errno = ETIMEDOUT; rc = -1; }
      else if (rc > 0) {
        int err = 0;
        socklen_t len = sizeof err;
        getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
        if (err) { errno = err; rc = -1; } else rc = 0;
      }
    }
    if (rc == 0) error = NULL; else error = strerror(errno);
    close(fd);
    if (!error) break;
  }
  freeaddrinfo(addresses);
  *delay = now_ms() - start;
  return error;
}

JNIEXPORT jbyteArray JNICALL
Java_com_solvonex_app_NodeProbeNative_testNode(JNIEnv *env, jclass cls, jbyteArray request) {
  jsize length = (*env)->GetArrayLength(env, request);
  char *json = calloc(length + 1, 1);
  (*env)->GetByteArrayRegion(env, request, 0, length, (jbyte *) json);

  char server[256] = "", port[16] = "", answer[512];
  const char *s = field(json, "server");
  if (s && *s == '"') {
    size_t n = strcspn(s + 1, "\"");
    if (n > 0 && n < sizeof server) memcpy(server, s + 1, n), server[n] = 0;
  }
  const char *p = field(json, "port");
  long number = p ? strtol(p, NULL, 10) : 0;
  if (number > 0 && number < 65536) snprintf(port, sizeof port, "%ld", number);
  free(json);

  if (!*server || !*port) {
    snprintf(answer, sizeof answer, "{\"ok\":false,\"error\":\"request lacks server or port\"}");
  } else {
    long delay = 0;
    const char *error = probe(server, port, &delay);
    if (error) snprintf(answer, sizeof answer, "{\"ok\":false,\"error\":\"%s\"}", error);
    else snprintf(answer, sizeof answer, "{\"ok\":true,\"delay\":%ld}", delay);
  }
  jsize size = (jsize) strlen(answer);
  jbyteArray result = (*env)->NewByteArray(env, size);
  (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) answer);
  return result;
}

JNIEXPORT jint JNICALL
Java_com_solvonex_app_MihomoNetworkRecovery_resetNetwork(JNIEnv *env, jobject self) {
  return 0;
}

JNIEXPORT jint JNICALL
Java_com_solvonex_app_MihomoNetworkRecovery_verifyNetwork(JNIEnv *env, jobject self) {
  return 0;
}

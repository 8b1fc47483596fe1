/*
 * Stand-in for the app's native library "art" (core.Native, JNI), which cannot be had.
 * It holds no key of the product; every value belongs to the stand-ins:
 * - publicRsaKey: the stand-in backend's RSA public key (Base64 X.509), read from the JVM system
 *   property "backendPublicKey" that the backend sets when it starts ("" when not set).
 * - checkMsg: true when sign is the lowercase hex HMAC-SHA256, keyed with SIGNAL_CHECK_KEY, of the
 *   UTF-8 text noticeStr + "\n" + senderId + "\n" + receiverId (the IM stand-in signs the same way).
 * - signalAppKey* / streamApp*: fixed stand-in values that the IM and stream stand-ins accept.
 * Built by tools/build-native.sh into target/native/libart.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define SIGNAL_APP_KEY_RELEASE "standin-im-app-key"
#define SIGNAL_APP_KEY_TEST "standin-im-app-key-test"
#define STREAM_APP_ID 1000001LL
#define STREAM_APP_SIGN "standin-stream-app-sign"
#define SIGNAL_CHECK_KEY "standin-signal-check-key"

/* SHA-256 (FIPS 180-4) */

typedef struct {
    uint32_t h[8];
    uint8_t block[64];
    size_t used;
    uint64_t length;
} sha256_ctx;

static const uint32_t K[64] = {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_compress(sha256_ctx *c) {
    uint32_t w[64], a, b, d, e, f, g, h, cc, t1, t2;
    int i;
    for (i = 0; i < 16; i++) {
        w[i] = ((uint32_t) c->block[i * 4] << 24) | ((uint32_t) c->block[i * 4 + 1] << 16)
            | ((uint32_t) c->block[i * 4 + 2] << 8) | c->block[i * 4 + 3];
    }
    for (i = 16; i < 64; i++) {
        uint32_t s0 = ROR(w[i - 15], 7) ^ ROR(w[i - 15], 18) ^ (w[i - 15] >> 3);
        uint32_t s1 = ROR(w[i - 2], 17) ^ ROR(w[i - 2], 19) ^ (w[i - 2] >> 10);
        w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }
    a = c->h[0]; b = c->h[1]; cc = c->h[2]; d = c->h[3];
    e = c->h[4]; f = c->h[5]; g = c->h[6]; h = c->h[7];
    for (i = 0; i < 64; i++) {
        t1 = h + (ROR(e, 6) ^ ROR(e, 11) ^ ROR(e, 25)) + ((e & f) ^ (~e & g)) + K[i] + w[i];
        t2 = (ROR(a, 2) ^ ROR(a, 13) ^ ROR(a, 22)) + ((a & b) ^ (a & cc) ^ (b & cc));
        h = g; g = f; f = e; e = d + t1;
        d = cc; cc = b; b = a; a = t1 + t2;
    }
    c->h[0] += a; c->h[1] += b; c->h[2] += cc; c->h[3] += d;
    c->h[4] += e; c->h[5] += f; c->h[6] += g; c->h[7] += h;
}

static void sha256_init(sha256_ctx *c) {
    static const uint32_t init[8] = {
        0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
    };
    memcpy(c->h, init, sizeof(init));
    c->used = 0;
    c->length = 0;
}

static void sha256_update(sha256_ctx *c, const uint8_t *data, size_t len) {
    while (len > 0) {
        size_t n = 64 - c->used;
        if (n > len) n = len;
        memcpy(c->block + c->used, data, n);
        c->used += n;
        c->length += n;
        data += n;
        len -= n;
        if (c->used == 64) {
            sha256_compress(c);
            c->used = 0;
        }
    }
}

static void sha256_final(sha256_ctx *c, uint8_t out[32]) {
    uint64_t bits = c->length * 8;
    uint8_t pad = 0x80, zero = 0, len[8];
    int i;
    sha256_update(c, &pad, 1);
    while (c->used != 56) sha256_update(c, &zero, 1);
    for (i = 0; i < 8; i++) len[i] = (uint8_t) (bits >> (56 - 8 * i));
    sha256_update(c, len, 8);
    for (i = 0; i < 8; i++) {
        out[i * 4] = (uint8_t) (c->h[i] >> 24);
        out[i * 4 + 1] = (uint8_t) (c->h[i] >> 16);
        out[i * 4 + 2] = (uint8_t) (c->h[i] >> 8);
        out[i * 4 + 3] = (uint8_t) c->h[i];
    }
}

/* HMAC-SHA256 (RFC 2104) over a message given in parts */

static void hmac_sha256(const uint8_t *key, size_t key_len, const uint8_t **parts, const size_t *lens,
                        int count, uint8_t out[32]) {
    uint8_t k[64], pad[64], inner[32];
    sha256_ctx c;
    int i;
    memset(k, 0, sizeof(k));
    if (key_len > 64) {
        sha256_init(&c);
        sha256_update(&c, key, key_len);
        sha256_final(&c, k);
    } else {
        memcpy(k, key, key_len);
    }
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x36;
    sha256_init(&c);
    sha256_update(&c, pad, 64);
    for (i = 0; i < count; i++) sha256_update(&c, parts[i], lens[i]);
    sha256_final(&c, inner);
    for (i = 0; i < 64; i++) pad[i] = k[i] ^ 0x5c;
    sha256_init(&c);
    sha256_update(&c, pad, 64);
    sha256_update(&c, inner, 32);
    sha256_final(&c, out);
}

/* JNI helpers */

/* The string's UTF-8 bytes (String.getBytes("UTF-8")); the caller frees them. */
static uint8_t *utf8_bytes(JNIEnv *env, jstring s, size_t *len) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray array = (jbyteArray) (*env)->CallObjectMethod(env, s, get_bytes, charset);
    uint8_t *bytes;
    if ((*env)->ExceptionCheck(env) || array == NULL) {
        return NULL;
    }
    *len = (size_t) (*env)->GetArrayLength(env, array);
    bytes = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, array, 0, (jsize) *len, (jbyte *) bytes);
    return bytes;
}

JNIEXPORT jstring JNICALL Java_core_Native_signalAppKeyRelease(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, SIGNAL_APP_KEY_RELEASE);
}

JNIEXPORT jstring JNICALL Java_core_Native_signalAppKeyTest(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, SIGNAL_APP_KEY_TEST);
}

JNIEXPORT jstring JNICALL Java_core_Native_publicRsaKey(JNIEnv *env, jobject thiz) {
    jclass system_class = (*env)->FindClass(env, "java/lang/System");
    jmethodID get_property = (*env)->GetStaticMethodID(env, system_class, "getProperty",
                                                        "(Ljava/lang/String;)Ljava/lang/String;");
    jstring name = (*env)->NewStringUTF(env, "backendPublicKey");
    jobject value = (*env)->CallStaticObjectMethod(env, system_class, get_property, name);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return value != NULL ? (jstring) value : (*env)->NewStringUTF(env, "");
}

JNIEXPORT jlong JNICALL Java_core_Native_streamAppId(JNIEnv *env, jobject thiz) {
    return (jlong) STREAM_APP_ID;
}

JNIEXPORT jstring JNICALL Java_core_Native_streamAppSign(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, STREAM_APP_SIGN);
}

JNIEXPORT jboolean JNICALL Java_core_Native_checkMsg(JNIEnv *env, jobject thiz, jstring notice_str,
                                                     jstring sign, jstring sender_id, jstring receiver_id) {
    static const char hex[] = "0123456789abcdef";
    const uint8_t newline = '\n';
    uint8_t *notice = NULL, *sender = NULL, *receiver = NULL, *given = NULL;
    size_t notice_len = 0, sender_len = 0, receiver_len = 0, given_len = 0;
    uint8_t mac[32];
    char expected[64];
    jboolean result = JNI_FALSE;
    int i;

    notice = utf8_bytes(env, notice_str, &notice_len);
    sender = notice ? utf8_bytes(env, sender_id, &sender_len) : NULL;
    receiver = sender ? utf8_bytes(env, receiver_id, &receiver_len) : NULL;
    given = receiver ? utf8_bytes(env, sign, &given_len) : NULL;
    if (given != NULL) {
        const uint8_t *parts[5] = { notice, &newline, sender, &newline, receiver };
        size_t lens[5] = { notice_len, 1, sender_len, 1, receiver_len };
        uint8_t diff = 0;
        hmac_sha256((const uint8_t *) SIGNAL_CHECK_KEY, strlen(SIGNAL_CHECK_KEY), parts, lens, 5, mac);
        for (i = 0; i < 32; i++) {
            expected[i * 2] = hex[mac[i] >> 4];
            expected[i * 2 + 1] = hex[mac[i] & 0x0f];
        }
        if (given_len == 64) {
            for (i = 0; i < 64; i++) diff |= (uint8_t) (given[i] ^ expected[i]);
            result = diff == 0 ? JNI_TRUE : JNI_FALSE;
        }
    }
    free(notice);
    free(sender);
    free(receiver);
    free(given);
    return result;
}

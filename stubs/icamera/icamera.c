/*
 * Stand-in for libicamera, the camera maker's native library, which can't be had: only the
 * native members of com.zennora.icamera.ICameraOperation that the app calls.
 *
 * The camera is the folder named by the environment variable ICAMERA_DIR:
 * - its .jpg files, in name order and over and over, are the camera's frames, at most 15 a second;
 * - its file device.conf holds the camera's settings, one key=value a line: ssid, password,
 *   resolution and resolutions (the supported "width*height" list, comma-separated).
 * Recording writes the inserted JPEG frames into an MJPEG AVI.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_zennora_icamera_ICameraOperation_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static const char *camera_dir(void) {
    const char *dir = getenv("ICAMERA_DIR");
    return dir ? dir : ".";
}

static jbyteArray to_array(JNIEnv *env, const void *data, size_t len) {
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    if (arr) (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) data);
    return arr;
}

/* ---- frames ---- */

static struct dirent **frames;
static int frame_count, frame_next;
static double last_frame;

static int is_jpg(const struct dirent *e) {
    size_t n = strlen(e->d_name);
    return n > 4 && strcmp(e->d_name + n - 4, ".jpg") == 0;
}

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static void free_frames(void) {
    for (int i = 0; i < frame_count; i++) free(frames[i]);
    free(frames);
    frames = NULL;
    frame_count = 0;
}

JNIEXPORT void JNICALL FN(iCameraServerStart)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    free_frames();
    int n = scandir(camera_dir(), &frames, is_jpg, alphasort);
    frame_count = n < 0 ? 0 : n;
    frame_next = 0;
    last_frame = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(iCameraServerStop)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    free_frames();
    pthread_mutex_unlock(&lock);
}

/* The next frame's bytes, or null between frames and when the folder has none. */
JNIEXPORT jbyteArray JNICALL FN(iCameraGetFrame)(JNIEnv *env, jobject self) {
    jbyteArray result = NULL;
    pthread_mutex_lock(&lock);
    double now = now_seconds();
    if (frame_count > 0 && now - last_frame >= 1.0 / 15) {
        char path[4096];
        snprintf(path, sizeof path, "%s/%s", camera_dir(), frames[frame_next]->d_name);
        frame_next = (frame_next + 1) % frame_count;
        last_frame = now;
        FILE *f = fopen(path, "rb");
        if (f) {
            fseek(f, 0, SEEK_END);
            long len = ftell(f);
            fseek(f, 0, SEEK_SET);
            char *buf = malloc(len > 0 ? len : 1);
            if (len > 0 && fread(buf, 1, len, f) == (size_t) len) result = to_array(env, buf, len);
            free(buf);
            fclose(f);
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* ---- recording: RIFF AVI, one MJPG video stream, an idx1 index ---- */

static FILE *rec;
static int rec_width = 640, rec_height = 480, rec_fps = 15;
static unsigned rec_frames, rec_max, rec_movi, rec_index_cap;
static unsigned *rec_index; /* offset and size of each frame */

static void put32(FILE *f, unsigned v) {
    unsigned char b[4] = {v, v >> 8, v >> 16, v >> 24};
    fwrite(b, 1, 4, f);
}

static void put16(FILE *f, unsigned v) {
    unsigned char b[2] = {v, v >> 8};
    fwrite(b, 1, 2, f);
}

static void fourcc(FILE *f, const char *s) {
    fwrite(s, 1, 4, f);
}

/* Writes the 224 bytes before the first frame; sizes and counts are filled in again at the stop. */
static void write_header(FILE *f, unsigned riff_size) {
    fourcc(f, "RIFF"); put32(f, riff_size); fourcc(f, "AVI ");
    fourcc(f, "LIST"); put32(f, 192); fourcc(f, "hdrl");
    fourcc(f, "avih"); put32(f, 56);
    put32(f, 1000000 / rec_fps); put32(f, rec_max * rec_fps); put32(f, 0); put32(f, 0x10);
    put32(f, rec_frames); put32(f, 0); put32(f, 1); put32(f, rec_max);
    put32(f, rec_width); put32(f, rec_height); put32(f, 0); put32(f, 0); put32(f, 0); put32(f, 0);
    fourcc(f, "LIST"); put32(f, 116); fourcc(f, "strl");
    fourcc(f, "strh"); put32(f, 56);
    fourcc(f, "vids"); fourcc(f, "MJPG"); put32(f, 0); put16(f, 0); put16(f, 0); put32(f, 0);
    put32(f, 1); put32(f, rec_fps); put32(f, 0); put32(f, rec_frames); put32(f, rec_max);
    put32(f, 0xFFFFFFFF); put32(f, 0);
    put16(f, 0); put16(f, 0); put16(f, rec_width); put16(f, rec_height);
    fourcc(f, "strf"); put32(f, 40);
    put32(f, 40); put32(f, rec_width); put32(f, rec_height); put16(f, 1); put16(f, 24);
    fourcc(f, "MJPG"); put32(f, rec_width * rec_height * 3); put32(f, 0); put32(f, 0); put32(f, 0); put32(f, 0);
    fourcc(f, "LIST"); put32(f, rec_movi); fourcc(f, "movi");
}

JNIEXPORT void JNICALL FN(iCameraRecSetParams)(JNIEnv *env, jobject self, jint width, jint height, jint fps) {
    pthread_mutex_lock(&lock);
    rec_width = width;
    rec_height = height;
    rec_fps = fps > 0 ? fps : 15;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(iCameraRecStart)(JNIEnv *env, jobject self, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&lock);
    if (!rec) {
        rec = fopen(path, "wb");
        rec_frames = rec_max = 0;
        rec_movi = 4;
        if (rec) write_header(rec, 0);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}

JNIEXPORT void JNICALL FN(iCameraRecInsertData)(JNIEnv *env, jobject self, jbyteArray buffer, jint size) {
    pthread_mutex_lock(&lock);
    if (rec && size > 0) {
        jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
        if (rec_frames * 2 + 2 > rec_index_cap) {
            rec_index_cap = rec_index_cap ? rec_index_cap * 2 : 256;
            rec_index = realloc(rec_index, rec_index_cap * sizeof *rec_index);
        }
        rec_index[rec_frames * 2] = rec_movi;
        rec_index[rec_frames * 2 + 1] = size;
        fourcc(rec, "00dc");
        put32(rec, size);
        fwrite(data, 1, size, rec);
        if (size & 1) fputc(0, rec);
        rec_movi += 8 + size + (size & 1);
        rec_frames++;
        if ((unsigned) size > rec_max) rec_max = size;
        (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(iCameraRecStop)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (rec) {
        fourcc(rec, "idx1");
        put32(rec, rec_frames * 16);
        for (unsigned i = 0; i < rec_frames; i++) {
            fourcc(rec, "00dc"); put32(rec, 0x10); put32(rec, rec_index[i * 2]); put32(rec, rec_index[i * 2 + 1]);
        }
        unsigned riff_size = (unsigned) ftell(rec) - 8;
        fseek(rec, 0, SEEK_SET);
        write_header(rec, riff_size);
        fclose(rec);
        rec = NULL;
    }
    pthread_mutex_unlock(&lock);
}

/* ---- settings in device.conf ---- */

enum { SSID, PASSWORD, RESOLUTION, RESOLUTIONS, KEYS };
static const char *keys[KEYS] = {"ssid", "password", "resolution", "resolutions"};

static void conf_path(char *path, size_t n) {
    snprintf(path, n, "%s/device.conf", camera_dir());
}

static void read_conf(char values[KEYS][256]) {
    char path[4096], line[512];
    memset(values, 0, KEYS * 256);
    conf_path(path, sizeof path);
    FILE *f = fopen(path, "r");
    if (!f) return;
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char *eq = strchr(line, '=');
        if (!eq) continue;
        *eq = 0;
        for (int k = 0; k < KEYS; k++)
            if (strcmp(line, keys[k]) == 0) snprintf(values[k], 256, "%s", eq + 1);
    }
    fclose(f);
}

static int write_conf(char values[KEYS][256]) {
    char path[4096];
    conf_path(path, sizeof path);
    FILE *f = fopen(path, "w");
    if (!f) return -1;
    for (int k = 0; k < KEYS; k++) fprintf(f, "%s=%s\n", keys[k], values[k]);
    return fclose(f) == 0 ? 0 : -1;
}

/* Sets key to value when its length is within min..max; 0 when the camera took it. */
static jint set_value(int key, const char *value, size_t min, size_t max) {
    char values[KEYS][256];
    size_t len = strlen(value);
    if (len < min || len > max) return -1;
    pthread_mutex_lock(&lock);
    read_conf(values);
    snprintf(values[key], 256, "%s", value);
    jint ret = write_conf(values);
    pthread_mutex_unlock(&lock);
    return ret;
}

static jint set_string(JNIEnv *env, int key, jstring jvalue, size_t min, size_t max) {
    if (!jvalue) return -1;
    const char *value = (*env)->GetStringUTFChars(env, jvalue, NULL);
    jint ret = set_value(key, value, min, max);
    (*env)->ReleaseStringUTFChars(env, jvalue, value);
    return ret;
}

JNIEXPORT jint JNICALL FN(sendChangeName)(JNIEnv *env, jobject self, jstring name) {
    return set_string(env, SSID, name, 1, 32);
}

JNIEXPORT jint JNICALL FN(sendChangePassword)(JNIEnv *env, jobject self, jstring password) {
    return set_string(env, PASSWORD, password, 8, 63);
}

JNIEXPORT jint JNICALL FN(sendClearPassword)(JNIEnv *env, jobject self) {
    return set_value(PASSWORD, "", 0, 0);
}

JNIEXPORT jint JNICALL FN(sendChangeResolution)(JNIEnv *env, jobject self, jint width, jint height, jint timeout) {
    char values[KEYS][256], wanted[64];
    snprintf(wanted, sizeof wanted, "%d*%d", width, height);
    pthread_mutex_lock(&lock);
    read_conf(values);
    pthread_mutex_unlock(&lock);
    char *save;
    for (char *item = strtok_r(values[RESOLUTIONS], ",", &save); item; item = strtok_r(NULL, ",", &save))
        if (strcmp(item, wanted) == 0) return set_value(RESOLUTION, wanted, 1, 63);
    return -1;
}

/* The camera restarts with the settings it holds. */
JNIEXPORT jint JNICALL FN(sendReboot)(JNIEnv *env, jobject self) {
    char values[KEYS][256];
    pthread_mutex_lock(&lock);
    read_conf(values);
    jint ret = write_conf(values);
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jbyteArray JNICALL FN(getResolution)(JNIEnv *env, jobject self) {
    char values[KEYS][256];
    pthread_mutex_lock(&lock);
    read_conf(values);
    pthread_mutex_unlock(&lock);
    return to_array(env, values[RESOLUTIONS], strlen(values[RESOLUTIONS]));
}

/* ---- command channel: a serial port wired back to itself ---- */

static int cmd_open;
static char serial[4096];
static size_t serial_len;

static jint set_open(int open) {
    pthread_mutex_lock(&lock);
    cmd_open = open;
    serial_len = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(iCameraInitSocket)(JNIEnv *env, jobject self) {
    return set_open(1);
}

JNIEXPORT jint JNICALL FN(iCameraCloseSocket)(JNIEnv *env, jobject self) {
    return set_open(0);
}

JNIEXPORT void JNICALL FN(iCameraInsertCmdData)(JNIEnv *env, jobject self, jbyteArray cmd, jint size, jint length, jbyte index) {
    pthread_mutex_lock(&lock);
    if (cmd_open && size > 0 && serial_len + size <= sizeof serial) {
        (*env)->GetByteArrayRegion(env, cmd, 0, size, (jbyte *) serial + serial_len);
        serial_len += size;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL FN(iCameraGetCmdData)(JNIEnv *env, jobject self) {
    jbyteArray result = NULL;
    pthread_mutex_lock(&lock);
    if (serial_len > 0) {
        result = to_array(env, serial, serial_len);
        serial_len = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}

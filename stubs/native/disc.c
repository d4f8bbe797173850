/*
 * Stand-in for the phone's native disc reader (libbasara_disc.so), the JNI side of DiscImport.
 * The real reader, which also opens encrypted Wii images and compressed ones (RVZ), is not
 * rebuilt here. This one reads only images that hold the game partition unencrypted from offset
 * 0: the disc header (0x440 bytes), then the file table (FST) at the header's 0x424 offset with
 * its size at 0x428 (both stored shifted right by 2), in 12-byte entries followed by the name
 * table. File offsets in the entries are stored shifted right by 2 as well.
 */
#define _FILE_OFFSET_BITS 64
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(name) Java_com_zalvenia_basara_DiscImport_##name
#define HEADER 0x440
#define CHUNK (1 << 20)

typedef struct {
    unsigned char *fst;
    unsigned size, count;
    unsigned char head[HEADER];
} Fst;

static unsigned be32(const unsigned char *p) {
    return (unsigned) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static void throwIo(JNIEnv *env, const char *message) {
    jclass io = (*env)->FindClass(env, "java/io/IOException");
    if (io) (*env)->ThrowNew(env, io, message);
}

/* Reads exactly n bytes at off; 0 on success, else -1 (errno set, 0 at the end of the file). */
static int readAt(int fd, void *buf, size_t n, off_t off) {
    size_t done = 0;
    while (done < n) {
        ssize_t r = pread(fd, (char *) buf + done, n - done, off + done);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) { if (r == 0) errno = 0; return -1; }
        done += r;
    }
    return 0;
}

/* Loads the FST; NULL message on success, else what went wrong. */
static const char *loadFst(int fd, Fst *f) {
    unsigned char *h = f->head;
    if (readAt(fd, h, HEADER, 0)) return "Couldn't read the game file's header.";
    off_t off = (off_t) be32(h + 0x424) << 2;
    f->size = be32(h + 0x428) << 2;
    if (f->size < 12 || f->size > (64u << 20))
        return "This reader opens only unencrypted images, and this file's table is missing or damaged.";
    f->fst = malloc(f->size);
    if (!f->fst) return "Out of memory.";
    if (readAt(fd, f->fst, f->size, off)) {
        free(f->fst);
        return "Couldn't read the game file's file table.";
    }
    f->count = be32(f->fst + 8);
    if (f->count == 0 || (unsigned long long) f->count * 12 > f->size) {
        free(f->fst);
        return "The game file's file table is damaged.";
    }
    return NULL;
}

/*
 * Walks every entry in order, giving each file's path (relative to the disc's files/ folder)
 * with its entry; directories get a trailing '/'. The visitor returns non-zero to stop the walk.
 */
typedef int (*Visit)(void *ctx, const char *path, const unsigned char *entry);

static int walk(Fst *f, Visit visit, void *ctx) {
    char path[4096];
    unsigned ends[256], lens[256], depth = 0;
    size_t len = 0;
    const char *names = (const char *) f->fst + f->count * 12;
    size_t namesSize = f->size - f->count * 12;
    path[0] = 0;
    for (unsigned i = 1; i < f->count; i++) {
        while (depth > 0 && ends[depth - 1] <= i) len = lens[--depth];
        const unsigned char *e = f->fst + i * 12;
        unsigned nameOff = be32(e) & 0xFFFFFF;
        if (nameOff >= namesSize) continue;
        const char *name = names + nameOff;
        size_t n = strnlen(name, namesSize - nameOff);
        if (len + n + 2 > sizeof path) continue;
        memcpy(path + len, name, n);
        path[len + n] = 0;
        if (e[0]) {
            path[len + n] = '/';
            path[len + n + 1] = 0;
            if (depth < 256) {
                lens[depth] = len;
                ends[depth++] = be32(e + 8);
                len += n + 1;
            }
        }
        int stop = visit(ctx, path, e);
        if (stop) return stop;
        path[len] = 0;
    }
    return 0;
}

JNIEXPORT jbyteArray JNICALL FN(readHeader)(JNIEnv *env, jclass cls, jint fd) {
    unsigned char h[HEADER];
    if (readAt(fd, h, HEADER, 0)) {
        throwIo(env, "Couldn't read the game file.");
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, HEADER);
    if (out) (*env)->SetByteArrayRegion(env, out, 0, HEADER, (const jbyte *) h);
    return out;
}

typedef struct {
    const char *want;
    long long size;
} Find;

static int findFile(void *ctx, const char *path, const unsigned char *e) {
    Find *find = ctx;
    if (e[0] || strcmp(path, find->want)) return 0;
    find->size = be32(e + 8);
    return 1;
}

JNIEXPORT jlongArray JNICALL FN(fileSizes)(JNIEnv *env, jclass cls, jint fd, jobjectArray paths) {
    Fst f;
    const char *problem = loadFst(fd, &f);
    if (problem) {
        throwIo(env, problem);
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, paths);
    jlong *sizes = calloc(n ? n : 1, sizeof(jlong));
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, paths, i);
        const char *p = (*env)->GetStringUTFChars(env, s, NULL);
        /* The paths name the unpacked layout ("files/..."); the FST holds what is below files/. */
        Find find = { strncmp(p, "files/", 6) ? p : p + 6, -1 };
        walk(&f, findFile, &find);
        sizes[i] = find.size;
        (*env)->ReleaseStringUTFChars(env, s, p);
        (*env)->DeleteLocalRef(env, s);
    }
    jlongArray out = (*env)->NewLongArray(env, n);
    if (out) (*env)->SetLongArrayRegion(env, out, 0, n, sizes);
    free(sizes);
    free(f.fst);
    return out;
}

typedef struct {
    JNIEnv *env;
    jobject listener;
    jmethodID onProgress;
    int fd;
    const char *outDir;
    char *buf;
    long long done, total;
    char problem[512];
} Extract;

static int addSize(void *ctx, const char *path, const unsigned char *e) {
    if (!e[0]) ((Extract *) ctx)->total += be32(e + 8);
    return 0;
}

/* 1: the listener asked to stop, 2: a problem (in x->problem), 3: a Java exception. */
static int writeFile(void *ctx, const char *path, const unsigned char *e) {
    Extract *x = ctx;
    char out[4200];
    snprintf(out, sizeof out, "%s/files/%s", x->outDir, path);
    if (e[0]) {
        if (mkdir(out, 0755) && errno != EEXIST) {
            snprintf(x->problem, sizeof x->problem, "Couldn't create %s: %s", out, strerror(errno));
            return 2;
        }
        return 0;
    }
    int o = open(out, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (o < 0) {
        snprintf(x->problem, sizeof x->problem, "Couldn't create %s: %s", out, strerror(errno));
        return 2;
    }
    off_t from = (off_t) be32(e + 4) << 2;
    long long left = be32(e + 8);
    int result = 0;
    while (left > 0 && !result) {
        size_t n = left < CHUNK ? (size_t) left : CHUNK;
        if (readAt(x->fd, x->buf, n, from)) {
            snprintf(x->problem, sizeof x->problem, "Couldn't read the game file: %s",
                    errno ? strerror(errno) : "it ends too early");
            result = 2;
        } else if (write(o, x->buf, n) != (ssize_t) n) {
            snprintf(x->problem, sizeof x->problem, "Couldn't write %s: %s", out, strerror(errno));
            result = 2;
        } else {
            from += n;
            left -= n;
            x->done += n;
            jboolean go = (*x->env)->CallBooleanMethod(x->env, x->listener, x->onProgress,
                    (jlong) x->done, (jlong) x->total);
            if ((*x->env)->ExceptionCheck(x->env)) result = 3;
            else if (!go) result = 1;
        }
    }
    close(o);
    return result;
}

/*
 * LauncherActivity passes the free space of the app's data folder (getUsableSpace(), in bytes)
 * as mtimeCeilingSeconds, so this stand-in reads that parameter as the free bytes.
 */
JNIEXPORT jstring JNICALL FN(extract)(JNIEnv *env, jclass cls, jint fd, jstring outDir,
        jlong mtimeCeilingSeconds, jobject listener) {
    Extract x = { env, listener, NULL, fd, NULL, NULL, 0, 0, "" };
    Fst f;
    const char *problem = loadFst(fd, &f);
    if (problem) return (*env)->NewStringUTF(env, problem);
    walk(&f, addSize, &x);
    if (x.total > mtimeCeilingSeconds) {
        free(f.fst);
        snprintf(x.problem, sizeof x.problem, "Not enough space: the game needs %.1f GB, %.1f GB are free.",
                x.total / 1073741824.0, mtimeCeilingSeconds / 1073741824.0);
        return (*env)->NewStringUTF(env, x.problem);
    }
    jclass type = (*env)->GetObjectClass(env, listener);
    x.onProgress = (*env)->GetMethodID(env, type, "onProgress", "(JJ)Z");
    x.outDir = (*env)->GetStringUTFChars(env, outDir, NULL);
    x.buf = malloc(CHUNK);

    /* sys/boot.bin is the header itself. */
    char path[4200];
    int result = 0;
    snprintf(path, sizeof path, "%s/sys", x.outDir);
    mkdir(path, 0755);
    snprintf(path, sizeof path, "%s/files", x.outDir);
    mkdir(path, 0755);
    snprintf(path, sizeof path, "%s/sys/boot.bin", x.outDir);
    int o = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (o < 0 || write(o, f.head, HEADER) != HEADER) {
        snprintf(x.problem, sizeof x.problem, "Couldn't write %s: %s", path, strerror(errno));
        result = 2;
    }
    if (o >= 0) close(o);
    if (!result) result = walk(&f, writeFile, &x);

    free(x.buf);
    free(f.fst);
    (*env)->ReleaseStringUTFChars(env, outDir, x.outDir);
    if (result == 0 || result == 3) return NULL;
    return (*env)->NewStringUTF(env, result == 1 ? "" : x.problem);
}

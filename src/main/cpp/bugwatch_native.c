/*
 * bugwatch-native: the fatal-signal handler behind cloud.zentalia.bugwatch.crash.NativeCrashHandler.
 *
 * On SIGILL, SIGTRAP, SIGABRT, SIGBUS, SIGFPE or SIGSEGV it writes `<artifact>.tmp` in the line
 * format that CrashReporter.parseNative reads, renames it to the artifact path, restores the
 * actions it replaced and raises the signal again, so the process ends as it would have.
 * The handler allocates nothing and uses no stdio: all text is built in static buffers.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <link.h>
#include <signal.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <ucontext.h>
#include <unistd.h>
#include <unwind.h>

#define MAX_PATH 1024
#define MAX_FRAMES 128
#define MAX_IMAGES 512
#define MAX_BUILD_ID 64

#if defined(__aarch64__)
#define ARCH "arm64"
#elif defined(__x86_64__)
#define ARCH "x86_64"
#elif defined(__arm__)
#define ARCH "arm"
#elif defined(__i386__)
#define ARCH "x86"
#else
#define ARCH "unknown"
#endif

static const int kSignals[] = {SIGILL, SIGTRAP, SIGABRT, SIGBUS, SIGFPE, SIGSEGV};
#define SIGNAL_COUNT ((int) (sizeof(kSignals) / sizeof(kSignals[0])))

static char g_artifact_path[MAX_PATH];
static char g_tmp_path[MAX_PATH + 8];
static char g_app_lib_dir[MAX_PATH];
static struct sigaction g_previous[SIGNAL_COUNT];
static volatile sig_atomic_t g_handling = 0;

typedef struct {
    uintptr_t base;
    uintptr_t size;
    char build_id[MAX_BUILD_ID * 2 + 1];
    const char *path;
} image_t;

static image_t g_images[MAX_IMAGES];
static int g_image_count;
static uintptr_t g_frames[MAX_FRAMES];
static int g_frame_count;
static char g_exe_path[MAX_PATH];

/* ---- async-signal-safe output ---- */

static char g_buf[4096];
static size_t g_len;
static int g_fd = -1;

static void flush_out(void) {
    size_t off = 0;
    while (off < g_len) {
        ssize_t n = write(g_fd, g_buf + off, g_len - off);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        off += (size_t) n;
    }
    g_len = 0;
}

static void put_str(const char *s) {
    while (*s) {
        if (g_len == sizeof(g_buf)) flush_out();
        g_buf[g_len++] = *s++;
    }
}

static void put_unsigned(uint64_t value, int base) {
    char digits[24];
    int n = 0;
    do {
        digits[n++] = "0123456789abcdef"[value % (uint64_t) base];
        value /= (uint64_t) base;
    } while (value != 0);
    char out[25];
    for (int i = 0; i < n; i++) out[i] = digits[n - 1 - i];
    out[n] = '\0';
    put_str(out);
}

static void put_hex(uint64_t value) {
    put_str("0x");
    put_unsigned(value, 16);
}

/* ---- images and frames ---- */

static void read_build_id(const struct dl_phdr_info *info, char *out) {
    out[0] = '\0';
    for (int i = 0; i < info->dlpi_phnum; i++) {
        const ElfW(Phdr) *ph = &info->dlpi_phdr[i];
        if (ph->p_type != PT_NOTE) continue;
        const char *note = (const char *) (info->dlpi_addr + ph->p_vaddr);
        const char *end = note + ph->p_memsz;
        while (note + sizeof(ElfW(Nhdr)) <= end) {
            const ElfW(Nhdr) *nh = (const ElfW(Nhdr) *) note;
            const char *name = note + sizeof(ElfW(Nhdr));
            const unsigned char *desc = (const unsigned char *) name + ((nh->n_namesz + 3) & ~3u);
            if (nh->n_type == NT_GNU_BUILD_ID && nh->n_namesz == 4 && memcmp(name, "GNU", 4) == 0) {
                unsigned len = nh->n_descsz < MAX_BUILD_ID ? nh->n_descsz : MAX_BUILD_ID;
                for (unsigned k = 0; k < len; k++) {
                    out[k * 2] = "0123456789abcdef"[desc[k] >> 4];
                    out[k * 2 + 1] = "0123456789abcdef"[desc[k] & 0xf];
                }
                out[len * 2] = '\0';
                return;
            }
            note = (const char *) desc + ((nh->n_descsz + 3) & ~3u);
        }
    }
}

static int collect_image(struct dl_phdr_info *info, size_t size, void *data) {
    (void) size;
    (void) data;
    if (g_image_count >= MAX_IMAGES) return 1;
    uintptr_t low = UINTPTR_MAX, high = 0;
    for (int i = 0; i < info->dlpi_phnum; i++) {
        const ElfW(Phdr) *ph = &info->dlpi_phdr[i];
        if (ph->p_type != PT_LOAD) continue;
        if (ph->p_vaddr < low) low = ph->p_vaddr;
        if (ph->p_vaddr + ph->p_memsz > high) high = ph->p_vaddr + ph->p_memsz;
    }
    if (high == 0) return 0;
    image_t *image = &g_images[g_image_count++];
    image->base = info->dlpi_addr + low;
    image->size = high - low;
    image->path = (info->dlpi_name && info->dlpi_name[0]) ? info->dlpi_name : g_exe_path;
    read_build_id(info, image->build_id);
    return 0;
}

static int image_index_of(uintptr_t pc) {
    for (int i = 0; i < g_image_count; i++) {
        if (pc >= g_images[i].base && pc < g_images[i].base + g_images[i].size) return i;
    }
    return -1;
}

static _Unwind_Reason_Code collect_frame(struct _Unwind_Context *context, void *data) {
    (void) data;
    if (g_frame_count >= MAX_FRAMES) return _URC_END_OF_STACK;
    uintptr_t pc = (uintptr_t) _Unwind_GetIP(context);
    if (pc != 0) g_frames[g_frame_count++] = pc;
    return _URC_NO_REASON;
}

static uintptr_t faulting_pc(void *ucontext) {
    const ucontext_t *uc = (const ucontext_t *) ucontext;
    if (uc == NULL) return 0;
#if defined(__aarch64__)
    return (uintptr_t) uc->uc_mcontext.pc;
#elif defined(__x86_64__)
    return (uintptr_t) uc->uc_mcontext.gregs[REG_RIP];
#elif defined(__arm__)
    return (uintptr_t) uc->uc_mcontext.arm_pc;
#elif defined(__i386__)
    return (uintptr_t) uc->uc_mcontext.gregs[REG_EIP];
#else
    return 0;
#endif
}

static int in_app(const char *path) {
    size_t len = strlen(g_app_lib_dir);
    if (len == 0 || strncmp(path, g_app_lib_dir, len) != 0) return 0;
    return g_app_lib_dir[len - 1] == '/' || path[len] == '/';
}

/* ---- the handler ---- */

static void put_frame(uintptr_t pc) {
    int index = image_index_of(pc);
    put_hex(pc);
    put_str(" ");
    if (index < 0) put_str("-1"); else put_unsigned((uint64_t) index, 10);
    put_str("\n");
}

static void write_artifact(int sig, void *ucontext) {
    g_image_count = 0;
    dl_iterate_phdr(collect_image, NULL);

    /* The unwinder starts in this handler; frames before the interrupted PC are dropped. */
    uintptr_t pc = faulting_pc(ucontext);
    g_frame_count = 0;
    _Unwind_Backtrace(collect_frame, NULL);
    int first = -1;
    for (int i = 0; i < g_frame_count && first < 0; i++) {
        if (g_frames[i] == pc) first = i;
    }

    g_fd = open(g_tmp_path, O_WRONLY | O_CREAT | O_TRUNC, 0600);
    if (g_fd < 0) return;
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    put_str("BUGWATCH-NATIVE-CRASH-V1\nsignal=");
    put_unsigned((uint64_t) sig, 10);
    put_str("\ntime=");
    put_unsigned((uint64_t) now.tv_sec, 10);
    put_str("\nframes:\n");
    if (first < 0) {
        /* The unwinder did not reach the interrupted PC: it alone stands for the stack. */
        if (pc != 0) put_frame(pc);
    } else {
        for (int i = first; i < g_frame_count; i++) put_frame(g_frames[i]);
    }
    put_str("images:\n");
    for (int i = 0; i < g_image_count; i++) {
        const image_t *image = &g_images[i];
        put_unsigned((uint64_t) i, 10);
        put_str(" ");
        put_hex(image->base);
        put_str(" ");
        put_hex(image->size);
        put_str(" ");
        put_str(image->build_id[0] ? image->build_id : "0x");
        put_str(" " ARCH " ");
        put_str(in_app(image->path) ? "1 " : "0 ");
        put_str(image->path);
        put_str("\n");
    }
    flush_out();
    close(g_fd);
    rename(g_tmp_path, g_artifact_path);
}

static void restore_previous(void) {
    for (int i = 0; i < SIGNAL_COUNT; i++) sigaction(kSignals[i], &g_previous[i], NULL);
}

static void handle_signal(int sig, siginfo_t *info, void *ucontext) {
    (void) info;
    if (!g_handling) {
        g_handling = 1;
        write_artifact(sig, ucontext);
    }
    restore_previous();
    /* Pending until this handler returns; then the restored action ends the process. */
    raise(sig);
}

JNIEXPORT jboolean JNICALL
Java_cloud_zentalia_bugwatch_crash_NativeCrashHandler_nativeInstall(
    JNIEnv *env, jclass clazz, jstring artifact_path, jstring app_lib_dir, jlong stack_size) {
    (void) clazz;
    const char *artifact = (*env)->GetStringUTFChars(env, artifact_path, NULL);
    if (artifact == NULL) return JNI_FALSE;
    size_t artifact_len = strlen(artifact);
    if (artifact_len >= MAX_PATH) {
        (*env)->ReleaseStringUTFChars(env, artifact_path, artifact);
        return JNI_FALSE;
    }
    memcpy(g_artifact_path, artifact, artifact_len + 1);
    memcpy(g_tmp_path, artifact, artifact_len);
    memcpy(g_tmp_path + artifact_len, ".tmp", 5);
    (*env)->ReleaseStringUTFChars(env, artifact_path, artifact);

    g_app_lib_dir[0] = '\0';
    if (app_lib_dir != NULL) {
        const char *dir = (*env)->GetStringUTFChars(env, app_lib_dir, NULL);
        if (dir != NULL) {
            strncpy(g_app_lib_dir, dir, MAX_PATH - 1);
            g_app_lib_dir[MAX_PATH - 1] = '\0';
            (*env)->ReleaseStringUTFChars(env, app_lib_dir, dir);
        }
    }
    ssize_t exe_len = readlink("/proc/self/exe", g_exe_path, MAX_PATH - 1);
    g_exe_path[exe_len > 0 ? exe_len : 0] = '\0';

    stack_t stack;
    memset(&stack, 0, sizeof(stack));
    stack.ss_size = stack_size > 0 ? (size_t) stack_size : (size_t) SIGSTKSZ;
    stack.ss_sp = malloc(stack.ss_size);
    if (stack.ss_sp == NULL || sigaltstack(&stack, NULL) != 0) return JNI_FALSE;

    struct sigaction action;
    memset(&action, 0, sizeof(action));
    sigemptyset(&action.sa_mask);
    action.sa_sigaction = handle_signal;
    action.sa_flags = SA_SIGINFO | SA_ONSTACK;
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        if (sigaction(kSignals[i], &action, &g_previous[i]) != 0) return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_cloud_zentalia_bugwatch_crash_NativeCrashHandler_nativeCrashTestRaise(JNIEnv *env, jclass clazz, jint sig) {
    (void) env;
    (void) clazz;
    raise(sig);
}

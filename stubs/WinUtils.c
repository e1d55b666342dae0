/* Stand-in for WinUtils.dll and Windows: WinUtils' natives on a tree under $WINROOT (or ./winroot):
 * drive X: is the folder X, registry key HIVE\A\B the folder registry/HIVE/A/B, a value a file. */
#define _XOPEN_SOURCE 700
#include <jni.h>
#include <dirent.h>
#include <ftw.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/statvfs.h>
#include <unistd.h>

#define N 4096
#define F(type, name) JNIEXPORT type JNICALL Java_SolleNix_Custom_win_WinUtils_##name
#define S(s) str(e, s, (char[N]){0})  /* s in a new buffer, "" for null */
#define V(s) ((s) ? S(s) : NULL)     /* NULL for null: not written */
#define P(...) path((char[N]){0}, __VA_ARGS__)
#define HKCR "registry/HKEY_CLASSES_ROOT/"
#define CV "/Software/Microsoft/Windows/CurrentVersion/"

static const char *hive[] = {"registry/HKEY_CURRENT_USER" CV, "registry/HKEY_LOCAL_MACHINE" CV}, *run[] = {"Run", "RunServices"};

static char *str(JNIEnv *e, jstring s, char *b) {
    if (s) {
        const char *c = (*e)->GetStringUTFChars(e, s, NULL);
        snprintf(b, N, "%s", c);
        (*e)->ReleaseStringUTFChars(e, s, c);
    }
    return b;
}

static char *path(char *b, const char *fmt, ...) {
    const char *r = getenv("WINROOT");
    int n = snprintf(b, N, "%s/", r ? r : "winroot");
    va_list a;
    va_start(a, fmt);
    vsnprintf(b + n, N - n, fmt, a);
    va_end(a);
    return b;
}

static char *mkdirs(char *p) {
    for (char *s = p; (s = strchr(s + 1, '/')); *s = '/') {
        *s = 0;
        mkdir(p, 0777);
    }
    mkdir(p, 0777);
    return p;
}

static void set(char *k, const char *n, const char *v) {
    char b[N];
    FILE *f;
    if (v && snprintf(b, N, "%s/%s", mkdirs(k), n) && (f = fopen(b, "w"))) {
        fputs(v, f);
        fclose(f);
    }
}

static char *get(char *k, const char *n, char *v) {
    char b[N];
    snprintf(b, N, "%s/%s", k, n);
    FILE *f = fopen(b, "r");
    if (!f)
        return NULL;
    v[fread(v, 1, N - 1, f)] = 0;
    fclose(f);
    return v;
}

static int rm(const char *p, const struct stat *s, int t, struct FTW *w) { return remove(p); }

static void rmkey(char *k) {
    nftw(k, rm, 16, FTW_DEPTH | FTW_PHYS);
}

static jstring dir(JNIEnv *e, const char *d) {
    return (*e)->NewStringUTF(e, mkdirs(P("C/%s", d)));
}

static void both(JNIEnv *e, jobjectArray a, const char *user, const char *all) {
    (*e)->SetObjectArrayElement(e, a, 0, dir(e, user));
    if ((*e)->GetArrayLength(e, a) > 1)
        (*e)->SetObjectArrayElement(e, a, 1, dir(e, all));
}

F(void, createShortcut)(JNIEnv *e, jclass c, jstring link, jstring target, jstring args, jstring wd, jint show, jstring desc) {
    FILE *f = fopen(S(link), "w");
    if (!f)
        return;
    fprintf(f, "Target=%s\nArguments=%s\nWorkingDirectory=%s\nShowCommand=%d\nDescription=%s\n", S(target), S(args), S(wd), show, S(desc));
    fclose(f);
}

F(void, getStartMenuProgramsPath)(JNIEnv *e, jclass c, jobjectArray sps) {
    both(e, sps, "Users/user/Start Menu/Programs", "ProgramData/Start Menu/Programs");
}

F(void, getDesktopPath)(JNIEnv *e, jclass c, jobjectArray dps) {
    both(e, dps, "Users/user/Desktop", "Users/Public/Desktop");
}

F(jstring, getProgramFilesPath)(JNIEnv *e, jclass c) { return dir(e, "Program Files"); }

F(jstring, getWindowsPath)(JNIEnv *e, jclass c) { return dir(e, "Windows"); }

F(jstring, getWindowsSystemPath)(JNIEnv *e, jclass c) { return dir(e, "Windows/System32"); }

F(void, getDiskFreeSpace)(JNIEnv *e, jclass c, jstring letters, jlongArray sMbs) {
    char *l = S(letters);
    struct statvfs s;
    for (jsize i = 0; l[i] && i < (*e)->GetArrayLength(e, sMbs); i++) {
        if (l[i] == 'C')
            mkdirs(P("C"));
        jlong mb = statvfs(P("%c", l[i]), &s) ? -1 : (jlong)(s.f_bavail * s.f_frsize >> 20);
        (*e)->SetLongArrayRegion(e, sMbs, i, 1, &mb);
    }
}

F(jstring, getFileAssociation)(JNIEnv *e, jclass c, jstring ext, jstring action) {
    char p[N], v[N];
    if (!get(P(HKCR "%s", S(ext)), "@", p) || !get(P(HKCR "%s/shell/%s/command", p, S(action)), "@", v))
        return NULL;
    return (*e)->NewStringUTF(e, v);
}

F(void, createFileAssociation)(JNIEnv *e, jclass c, jstring ext, jstring desc, jstring icon, jobjectArray actions, jstring defaultAction,
        jint iconIndex, jstring category, jstring mime, jstring command, jbooleanArray ddeOks, jboolean overwrite, jboolean overwriteIfSame) {
    char *k = P(HKCR "%s", S(ext)), *p = S(category), v[N];
    if (get(k, "@", v) && !(strcmp(v, p) ? overwrite : overwriteIfSame))
        return;
    set(k, "@", p);
    set(k, "Content Type", V(mime));
    set(P(HKCR "%s", p), "@", V(desc));
    snprintf(v, N, "%s,%d", S(icon), iconIndex);
    set(P(HKCR "%s/DefaultIcon", p), "@", icon ? v : NULL);
    set(P(HKCR "%s/shell", p), "@", V(defaultAction));
    for (jsize j = 0; j < (*e)->GetArrayLength(e, actions); j++) {
        char *a = S((*e)->GetObjectArrayElement(e, actions, j));
        jboolean dde;
        (*e)->GetBooleanArrayRegion(e, ddeOks, j, 1, &dde);
        set(P(HKCR "%s/shell/%s/command", p, a), "@", V(command));
        snprintf(v, N, "[%s(\"%%1\")]", a);
        set(P(HKCR "%s/shell/%s/ddeexec", p, a), "@", dde ? v : NULL);
    }
}

F(void, removeFileAssociation)(JNIEnv *e, jclass c, jstring ext, jobjectArray actions, jstring command, jboolean wholeExtension, jboolean doDelete) {
    char *k = P(HKCR "%s", S(ext)), p[N], v[N];
    if (!get(k, "@", p))
        return;
    for (jsize j = 0; j < (*e)->GetArrayLength(e, actions); j++) {
        char *a = S((*e)->GetObjectArrayElement(e, actions, j));
        if (doDelete || (get(P(HKCR "%s/shell/%s/command", p, a), "@", v) && !strcmp(v, S(command))))
            rmkey(P(HKCR "%s/shell/%s", p, a));
    }
    if (wholeExtension) {
        rmkey(k);
        rmkey(P(HKCR "%s", p));
    }
}

F(void, addUninstallEntry)(JNIEnv *e, jclass c, jstring appDir, jstring appName, jstring uninstallCommand, jboolean systemWide,
        jboolean noModify, jboolean noRepair) {
    char *n = S(appName), *k = P("%sUninstall/%s", hive[systemWide], n);
    set(k, "DisplayName", n);
    set(k, "InstallLocation", V(appDir));
    set(k, "UninstallString", V(uninstallCommand));
    set(k, "NoModify", noModify ? "1" : "0");
    set(k, "NoRepair", noRepair ? "1" : "0");
}

F(void, removeUninstallEntry)(JNIEnv *e, jclass c, jstring execPath, jboolean systemWide) {
    char v[N], *k;
    struct dirent *d;
    DIR *u = opendir(P("%sUninstall", hive[systemWide]));
    while (u && (d = readdir(u)))
        if (get(k = P("%sUninstall/%s", hive[systemWide], d->d_name), "UninstallString", v) && strstr(v, S(execPath)))
            rmkey(k);
    if (u)
        closedir(u);
}

/* Removes value n from place i (hive i / 2, Run or RunServices i % 2): all but keep, or key r. */
static void unrun(const char *n, int keep, int all, int r) {
    for (int i = 0; i < 4; i++)
        if (i != keep && (all || i % 2 == r))
            unlink(P("%s%s/%s", hive[i / 2], run[i % 2], n));
}

F(void, createStartupItem)(JNIEnv *e, jclass c, jstring itemName, jstring appPath, jboolean systemWide, jboolean closeOthers, jboolean onLoginOnly) {
    char *n = S(itemName);
    unrun(n, systemWide * 2 + !onLoginOnly, closeOthers, -1);
    set(P("%s%s", hive[systemWide], run[!onLoginOnly]), n, V(appPath));
}

F(void, removeStartupItem)(JNIEnv *e, jclass c, jstring itemName, jboolean closeOthers, jboolean onLoginOnly) {
    unrun(S(itemName), -1, closeOthers, !onLoginOnly);
}

F(jboolean, deleteOnExit)(JNIEnv *e, jclass c, jstring batchFile) {
    char b[N];
    snprintf(b, N, "command -v cmd.exe >/dev/null && { cmd.exe %s & }", S(batchFile));
    return !system(b);
}

/* Has file moved to dest, or deleted, at restart. */
static jboolean pend(JNIEnv *e, jstring file, jstring dest) {
    char *f = S(file), *k = P("registry/HKEY_LOCAL_MACHINE/SYSTEM/CurrentControlSet/Control/Session Manager");
    FILE *o = access(f, F_OK) ? NULL : fopen(strcat(mkdirs(k), "/PendingFileRenameOperations"), "a");
    if (!o)
        return JNI_FALSE;
    fprintf(o, "%s\n%s\n", f, S(dest));
    fclose(o);
    return JNI_TRUE;
}

F(jboolean, deleteOnRestart)(JNIEnv *e, jclass c, jstring file) { return pend(e, file, NULL); }

F(jboolean, moveOnRestart)(JNIEnv *e, jclass c, jstring file, jstring dest) { return pend(e, file, dest); }

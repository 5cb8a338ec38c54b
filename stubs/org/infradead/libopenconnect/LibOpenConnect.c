/*
 * JNI glue of our own replacement of the OpenConnect Java binding (LibOpenConnect.java): each
 * native method hands on to the system libopenconnect (openconnect.h, Debian's libopenconnect5),
 * and the library's callbacks call the Java methods on the thread of the call that runs them.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openconnect.h>

#define J(name) JNICALL Java_org_infradead_libopenconnect_LibOpenConnect_##name
#define PKG "org/infradead/libopenconnect/LibOpenConnect$"

struct ctx {
    struct openconnect_info *vpn;
    int cmd_fd;        /* write end of the library's command pipe */
    JNIEnv *env;       /* of the call in progress; callbacks run inside it */
    jobject obj;       /* global reference to the Java object */
};

static struct ctx *get(JNIEnv *env, jobject obj)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), "handle", "J");
    return (struct ctx *)(intptr_t)(*env)->GetLongField(env, obj, f);
}

/* Starts a call that may run callbacks; NULL after destroy(). */
static struct openconnect_info *enter(JNIEnv *env, jobject obj)
{
    struct ctx *c = get(env, obj);
    if (!c)
        return NULL;
    c->env = env;
    return c->vpn;
}

static jstring str(JNIEnv *env, const char *s)
{
    return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static jmethodID method(struct ctx *c, const char *name, const char *sig)
{
    return (*c->env)->GetMethodID(c->env, (*c->env)->GetObjectClass(c->env, c->obj), name, sig);
}

static jobject new_obj(JNIEnv *env, const char *name)
{
    jclass cls = (*env)->FindClass(env, name);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig);
}

static void set_str(JNIEnv *env, jobject o, const char *name, const char *value)
{
    (*env)->SetObjectField(env, o, field(env, o, name, "Ljava/lang/String;"), str(env, value));
}

static void set_int(JNIEnv *env, jobject o, const char *name, jint value)
{
    (*env)->SetIntField(env, o, field(env, o, name, "I"), value);
}

static jobject list(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetObjectField(env, o, field(env, o, name, "Ljava/util/List;"));
}

static void add(JNIEnv *env, jobject o, const char *name, jobject item)
{
    jclass cls = (*env)->FindClass(env, "java/util/List");
    jobject l = list(env, o, name);
    (*env)->CallBooleanMethod(env, l, (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z"), item);
    (*env)->DeleteLocalRef(env, l);
    (*env)->DeleteLocalRef(env, item);
}

static int validate_peer_cert(void *p, const char *reason)
{
    struct ctx *c = p;
    (*c->env)->PushLocalFrame(c->env, 8);
    int ret = (*c->env)->CallIntMethod(c->env, c->obj,
            method(c, "onValidatePeerCert", "(Ljava/lang/String;)I"), str(c->env, reason));
    (*c->env)->PopLocalFrame(c->env, NULL);
    return ret;
}

static void progress(void *p, int level, const char *fmt, ...)
{
    struct ctx *c = p;
    char buf[2048];
    va_list ap;

    va_start(ap, fmt);
    vsnprintf(buf, sizeof(buf), fmt, ap);
    va_end(ap);
    (*c->env)->PushLocalFrame(c->env, 8);
    (*c->env)->CallVoidMethod(c->env, c->obj, method(c, "onProgress", "(ILjava/lang/String;)V"),
            level, str(c->env, buf));
    (*c->env)->PopLocalFrame(c->env, NULL);
}

static int process_auth_form(void *p, struct oc_auth_form *form)
{
    struct ctx *c = p;
    JNIEnv *env = c->env;
    struct oc_form_opt *opt;
    jint i = 0;

    (*env)->PushLocalFrame(env, 64);
    jobject jform = new_obj(env, PKG "AuthForm");
    set_str(env, jform, "banner", form->banner);
    set_str(env, jform, "error", form->error);
    set_int(env, jform, "authgroupSelection", form->authgroup_selection);
    for (opt = form->opts; opt; opt = opt->next) {
        jobject jopt = new_obj(env, PKG "FormOpt");
        set_int(env, jopt, "type", opt->type);
        set_int(env, jopt, "flags", opt->flags);
        set_str(env, jopt, "label", opt->label);
        set_str(env, jopt, "value", opt->_value);
        if (opt->type == OC_FORM_OPT_SELECT) {
            struct oc_form_opt_select *select = (struct oc_form_opt_select *)opt;
            for (int k = 0; k < select->nr_choices; k++) {
                jobject choice = new_obj(env, PKG "FormChoice");
                set_str(env, choice, "name", select->choices[k]->name);
                set_str(env, choice, "label", select->choices[k]->label);
                add(env, jopt, "choices", choice);
            }
        }
        if (form->authgroup_opt && opt == &form->authgroup_opt->form)
            (*env)->SetObjectField(env, jform, field(env, jform, "authgroupOpt", "L" PKG "FormOpt;"), jopt);
        add(env, jform, "opts", jopt);
    }
    int ret = (*env)->CallIntMethod(env, c->obj,
            method(c, "onProcessAuthForm", "(L" PKG "AuthForm;)I"), jform);

    /* Values the Java side set go back to the library before it reads the form. */
    jobject opts = list(env, jform, "opts");
    jmethodID get_item = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/util/List"),
            "get", "(I)Ljava/lang/Object;");
    for (opt = form->opts; opt; opt = opt->next, i++) {
        jobject jopt = (*env)->CallObjectMethod(env, opts, get_item, i);
        jstring value = (*env)->GetObjectField(env, jopt, field(env, jopt, "value", "Ljava/lang/String;"));
        if (value) {
            const char *text = (*env)->GetStringUTFChars(env, value, NULL);
            if (!opt->_value || strcmp(text, opt->_value))
                openconnect_set_option_value(opt, text);
            (*env)->ReleaseStringUTFChars(env, value, text);
            (*env)->DeleteLocalRef(env, value);
        }
        (*env)->DeleteLocalRef(env, jopt);
    }
    (*env)->PopLocalFrame(env, NULL);
    return ret;
}

static void protect_socket(void *p, int fd)
{
    struct ctx *c = p;
    (*c->env)->CallVoidMethod(c->env, c->obj, method(c, "onProtectSocket", "(I)V"), fd);
}

static void reconnected(void *p)
{
    struct ctx *c = p;
    (*c->env)->CallVoidMethod(c->env, c->obj, method(c, "onReconnected", "()V"));
}

static void stats(void *p, const struct oc_stats *s)
{
    struct ctx *c = p;
    JNIEnv *env = c->env;

    (*env)->PushLocalFrame(env, 8);
    jobject js = new_obj(env, PKG "VPNStats");
    (*env)->SetLongField(env, js, field(env, js, "rxBytes", "J"), (jlong)s->rx_bytes);
    (*env)->SetLongField(env, js, field(env, js, "txBytes", "J"), (jlong)s->tx_bytes);
    (*env)->CallVoidMethod(env, c->obj, method(c, "onStatsUpdate", "(L" PKG "VPNStats;)V"), js);
    (*env)->PopLocalFrame(env, NULL);
}

/* Calls fn(vpn, text) with the Java string as UTF-8. */
static jint call_str(JNIEnv *env, jobject obj, jstring s,
        int (*fn)(struct openconnect_info *, const char *))
{
    struct openconnect_info *vpn = enter(env, obj);
    if (!vpn)
        return -1;
    const char *text = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    jint ret = fn(vpn, text);
    if (text)
        (*env)->ReleaseStringUTFChars(env, s, text);
    return ret;
}

/* Writes a command byte to the library's command pipe: safe from any thread. */
static void command(JNIEnv *env, jobject obj, char cmd)
{
    struct ctx *c = get(env, obj);
    if (c && write(c->cmd_fd, &cmd, 1) != 1)
        perror("openconnect command pipe");
}

JNIEXPORT jlong J(init)(JNIEnv *env, jobject obj)
{
    struct ctx *c = calloc(1, sizeof(*c));
    c->env = env;
    c->obj = (*env)->NewGlobalRef(env, obj);
    openconnect_init_ssl();
    c->vpn = openconnect_vpninfo_new("CyberFly", validate_peer_cert, NULL, process_auth_form, progress, c);
    c->cmd_fd = openconnect_setup_cmd_pipe(c->vpn);
    openconnect_set_protect_socket_handler(c->vpn, protect_socket);
    openconnect_set_reconnected_handler(c->vpn, reconnected);
    openconnect_set_stats_handler(c->vpn, stats);
    return (jlong)(intptr_t)c;
}

JNIEXPORT jint J(fillIPInfo)(JNIEnv *env, jobject obj, jobject info)
{
    struct openconnect_info *vpn = enter(env, obj);
    const struct oc_ip_info *ip;
    struct oc_split_include *route;

    if (!vpn || openconnect_get_ip_info(vpn, &ip, NULL, NULL))
        return -1;
    set_str(env, info, "addr", ip->addr);
    set_str(env, info, "netmask", ip->netmask);
    set_str(env, info, "addr6", ip->addr6);
    set_str(env, info, "netmask6", ip->netmask6);
    set_str(env, info, "domain", ip->domain);
    set_int(env, info, "MTU", ip->mtu);
    for (int i = 0; i < 3; i++)
        if (ip->dns[i])
            add(env, info, "DNS", str(env, ip->dns[i]));
    for (route = ip->split_includes; route; route = route->next)
        add(env, info, "splitIncludes", str(env, route->route));
    for (route = ip->split_excludes; route; route = route->next)
        add(env, info, "splitExcludes", str(env, route->route));
    for (route = ip->split_dns; route; route = route->next)
        add(env, info, "splitDNS", str(env, route->route));
    return 0;
}

JNIEXPORT void J(setLogLevel)(JNIEnv *env, jobject obj, jint level)
{
    struct openconnect_info *vpn = enter(env, obj);
    if (vpn)
        openconnect_set_loglevel(vpn, level);
}

JNIEXPORT jint J(setProtocol)(JNIEnv *env, jobject obj, jstring protocol)
{
    return call_str(env, obj, protocol, openconnect_set_protocol);
}

JNIEXPORT void J(setXMLPost)(JNIEnv *env, jobject obj, jboolean enabled)
{
    struct openconnect_info *vpn = enter(env, obj);
    if (vpn)
        openconnect_set_xmlpost(vpn, enabled);
}

JNIEXPORT void J(setPFS)(JNIEnv *env, jobject obj, jboolean enabled)
{
    struct openconnect_info *vpn = enter(env, obj);
    if (vpn)
        openconnect_set_pfs(vpn, enabled);
}

JNIEXPORT jint J(setReportedOS)(JNIEnv *env, jobject obj, jstring os)
{
    return call_str(env, obj, os, openconnect_set_reported_os);
}

JNIEXPORT jint J(setMobileInfo)(JNIEnv *env, jobject obj, jstring version, jstring type, jstring id)
{
    struct openconnect_info *vpn = enter(env, obj);
    if (!vpn)
        return -1;
    const char *v = (*env)->GetStringUTFChars(env, version, NULL);
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    const char *i = (*env)->GetStringUTFChars(env, id, NULL);
    jint ret = openconnect_set_mobile_info(vpn, v, t, i);
    (*env)->ReleaseStringUTFChars(env, version, v);
    (*env)->ReleaseStringUTFChars(env, type, t);
    (*env)->ReleaseStringUTFChars(env, id, i);
    return ret;
}

JNIEXPORT jint J(parseURL)(JNIEnv *env, jobject obj, jstring url)
{
    return call_str(env, obj, url, openconnect_parse_url);
}

JNIEXPORT jint J(obtainCookie)(JNIEnv *env, jobject obj)
{
    struct openconnect_info *vpn = enter(env, obj);
    return vpn ? openconnect_obtain_cookie(vpn) : -1;
}

JNIEXPORT jint J(makeCSTPConnection)(JNIEnv *env, jobject obj)
{
    struct openconnect_info *vpn = enter(env, obj);
    return vpn ? openconnect_make_cstp_connection(vpn) : -1;
}

JNIEXPORT jint J(setupTunFD)(JNIEnv *env, jobject obj, jint fd)
{
    struct openconnect_info *vpn = enter(env, obj);
    return vpn ? openconnect_setup_tun_fd(vpn, fd) : -1;
}

JNIEXPORT jint J(setupDTLS)(JNIEnv *env, jobject obj, jint period)
{
    struct openconnect_info *vpn = enter(env, obj);
    return vpn ? openconnect_setup_dtls(vpn, period) : -1;
}

JNIEXPORT jint J(mainloop)(JNIEnv *env, jobject obj, jint timeout, jint interval)
{
    struct openconnect_info *vpn = enter(env, obj);
    return vpn ? openconnect_mainloop(vpn, timeout, interval) : -1;
}

JNIEXPORT jstring J(getPeerCertHash)(JNIEnv *env, jobject obj)
{
    struct openconnect_info *vpn = enter(env, obj);
    return vpn ? str(env, openconnect_get_peer_cert_hash(vpn)) : NULL;
}

JNIEXPORT jint J(checkPeerCertHash)(JNIEnv *env, jobject obj, jstring hash)
{
    return call_str(env, obj, hash, openconnect_check_peer_cert_hash);
}

JNIEXPORT void J(clearCookie)(JNIEnv *env, jobject obj)
{
    struct openconnect_info *vpn = enter(env, obj);
    if (vpn)
        openconnect_clear_cookie(vpn);
}

JNIEXPORT void J(cancel)(JNIEnv *env, jobject obj)
{
    command(env, obj, OC_CMD_CANCEL);
}

JNIEXPORT void J(requestStats)(JNIEnv *env, jobject obj)
{
    command(env, obj, OC_CMD_STATS);
}

JNIEXPORT void J(destroy)(JNIEnv *env, jobject obj)
{
    struct ctx *c = get(env, obj);
    if (!c)
        return;
    c->env = env;
    (*env)->SetLongField(env, obj, field(env, obj, "handle", "J"), 0);
    openconnect_vpninfo_free(c->vpn);
    (*env)->DeleteGlobalRef(env, c->obj);
    free(c);
}

/*
 * STAND-IN for the app's native synthesizer engine, libZennonorFM, which is not part of this
 * tree. It makes no synthesized sound: it keeps the engine's state (patches, banks, settings,
 * sounding voices, arpeggiator, loop recorder, audio recorder, demo) and answers every call of
 * core/Native.java from that state, so the app's jobs reach real results. The one sound it makes
 * is the WAV render of a recording: one plain sine per recorded note.
 *
 * Built by the Maven build with gcc into target/native/libZennonorFM.so and loaded by the app's
 * own utils/NativeLoader through java.library.path. One mutex guards all state; time is read
 * from CLOCK_MONOTONIC on each call, and release tails, arpeggio steps and the demo advance
 * whenever a call sees time pass (there is no engine thread). Every fd handed over is closed here,
 * exactly once. Since it makes no sound, what it holds is shown to the tests instead, by name,
 * through stubs.EngineState.get (stubs/robolectric).
 */
#include <stddef.h>
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define N(name) JNICALL Java_com_zennonor_fm_core_Native_##name
#define EXPORT JNIEXPORT
#define ENTER pthread_mutex_lock(&mu); advance(now_ms())
#define LEAVE pthread_mutex_unlock(&mu)

enum { NPAR = 155, NSLOT = 32, NVOICE = 32, RING = 256, RELEASE_MS = 300, MAXSTEP = 64, MAXHELD = 16 };
enum { EV_KEY_ON = 1, EV_KEY_OFF, EV_KEY_EOK, EV_PITCH_BEND, EV_PITCH_MOD, EV_PROGRAM_CHANGE = 8,
       EV_BANK, EV_PAN, EV_VOLUME, EV_PORTATIME, EV_FILTER, EV_ATTACK, EV_RELEASE, EV_ARPSPEED,
       EV_EDITED, EV_SYSEX_CHANGED, EV_SCALE = 22, EV_REC_RT_STEP = 25, EV_LOOP_REC_END = 30, EV_FREE_ALL = 31,
       EV_LOOP_MAX = 32, EV_DEMO_STARTED = 33, EV_DEMO_ENDED = 34 };
enum { BANK_TAG, BANK_INT, BANK_EXT };
enum { V_FREE, V_ON, V_SUSTAINED, V_RELEASED };
enum { NB_TAG = 4, NB_INT = 2, ARP_OFF = 255 };

typedef struct { int note, vel, state, arp; long t_on, t_off; } voice_t;
typedef struct { uint8_t note, vel, dur, dots, tup; } step_t;

typedef struct {
    int patch[NPAR], ops;
    int bank_kind, bank_index, bank_n, slot, loaded;
    dev_t bank_dev;
    ino_t bank_ino;                         /* the .syx file an EXT bank was read from */
    uint8_t bank[NSLOT][NPAR];
    int vol, poly, fx, fx_depth, fx_switch, fx_wet;
    int mw_range, at_range, pb_range, pb_step, porta_time;
    int mw_pitch, mw_ampli, mw_egbias, at_pitch, at_ampli, at_egbias, glissando;
    int mw, at, pb, mix_bal, mix_trans, mix_phase, sustain;
    int tamper, tamper_filter, tamper_attack, tamper_release, unison, unison_type, unison_detune;
    /* arpeggiator */
    int arp_active, arp_bpm, arp_phase, arp_type, arp_octtype, arp_octave, arp_ratio, arp_sync, arp_hold;
    int held_n, held_note[MAXHELD], held_vel[MAXHELD], held_down[MAXHELD];
    int arp_pos, arp_note, loop_step;
    long arp_next;
    int loop_n, loop_scale;
    step_t loop[MAXSTEP];
    voice_t v[NVOICE];
    int ring[RING], head, count;
} synth_t;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static synth_t syn[2];
static int initialised, nb_dx = 1, single_mode, started, blocked, opensl, aaudio, frames = 128, rate = 44100;
static int a440 = 440, cents[12], to_key[12], mark1, compressor, rev_sus, split, split_break = 60;
static int cc_volume = 7, cc_balance = 8, cc_wheel = 1, cc_arpbpm = 90, cc_portatime = 5;
static int cc_attacks = 73, cc_filter = 74, cc_releases = 72;
static int arp_duration = 2, arp_dots, arp_tuplets;
static int midi_status[16];
/* loop recorder */
static int looprec, looprec_n;
static step_t looprec_steps[MAXSTEP];
/* audio recorder and renderer */
static int rec_fd = -1, render_in_n, render_out = -1, rendering, render_complete, render_errors, render_abort;
static long rec_t0, render_frame, render_total;
static char render_error[96];
typedef struct { long on, off; int ch, note, vel; } rnote_t;
static rnote_t *render_notes;
/* demo */
static int demo_active;
static long demo_t0;
static const int demo_notes[] = { 60, 64, 67, 72, 76, 72, 67, 64, 60 };
#define DEMO_STEP 250
#define DEMO_LEN ((int)(sizeof demo_notes / sizeof demo_notes[0]))

/* Carrier bits per algorithm, bit k = operator k+1, from DxIconAlgo's algoStrings (row 1). */
static const uint8_t carriers[32] = {
    0x05,0x05,0x09,0x09,0x15,0x15,0x05,0x05,0x05,0x09,0x09,0x05,0x05,0x05,0x05,0x01,
    0x01,0x01,0x19,0x0b,0x1b,0x1d,0x1b,0x1f,0x1f,0x0b,0x0b,0x25,0x17,0x27,0x1f,0x3f };

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static void push(int side, int ev) {
    synth_t *s = &syn[side & 1];
    if (s->count == RING) { s->head = (s->head + 1) % RING; s->count--; }
    s->ring[(s->head + s->count++) % RING] = ev;
}

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/* ---------------------------------------------------------------- voices and patches */

static void init_voice(int *p) {
    memset(p, 0, NPAR * sizeof *p);
    for (int op = 0; op < 6; op++) {
        int *o = p + 21 * op;               /* op 0 = OP6 ... op 5 = OP1 */
        for (int i = 0; i < 4; i++) o[4 + i] = 99;
        o[0] = o[1] = o[2] = 99;
        o[8] = 39; o[18] = 1; o[20] = 7;
        o[16] = op == 5 ? 99 : 0;
    }
    for (int i = 0; i < 4; i++) { p[126 + i] = 50; p[130 + i] = 99; }
    p[136] = 1; p[137] = 35; p[141] = 1; p[143] = 3; p[144] = 24;
    memcpy(p + 145, (int[]){'I','N','I','T',' ','V','O','I','C','E'}, 10 * sizeof(int));
}

/* The built-in banks are generated: slot k of bank b is a variation of the init voice. */
static void gen_voice(int kind, int b, int k, int *p) {
    char name[32];
    init_voice(p);
    int algo = (k + 5 * b + (kind == BANK_INT ? 16 : 0)) % 32;
    p[134] = algo; p[135] = (k + b) % 8;
    for (int op = 0; op < 6; op++) {
        int *o = p + 21 * (5 - op);         /* o = operator op+1 */
        o[16] = (carriers[algo] >> op & 1) ? 90 + (k % 10) : 40 + (k * 7 + op * 11) % 50;
        o[18] = 1 + (k + op) % 4;
        o[4] = 99 - (k * 3 + op) % 40;
        o[7] = 40 + (k * 5 + op) % 50;
    }
    snprintf(name, sizeof name, "%c%d-%02d     ", kind == BANK_TAG ? 'T' : 'I', b + 1, k + 1);
    for (int i = 0; i < 10; i++) p[145 + i] = name[i];
}

static void load_builtin(synth_t *s, int kind, int b) {
    int p[NPAR];
    s->bank_kind = kind; s->bank_index = b; s->bank_n = NSLOT; s->loaded = b;
    for (int k = 0; k < NSLOT; k++) {
        gen_voice(kind, b, k, p);
        for (int i = 0; i < NPAR; i++) s->bank[k][i] = (uint8_t)p[i];
    }
}

static void select_slot(synth_t *s, int slot) {
    s->slot = slot;
    for (int i = 0; i < NPAR; i++) s->patch[i] = s->bank[slot][i];
}

static void log_record(int kind, int ch, int note, int vel) {
    if (rec_fd < 0) return;
    uint32_t frame = (uint32_t)((now_ms() - rec_t0) * rate / 1000);
    uint8_t r[8] = { frame, frame >> 8, frame >> 16, frame >> 24, kind, ch, note, vel };
    if (write(rec_fd, r, 8) != 8) { close(rec_fd); rec_fd = -1; }
}

static void voice_free(int ch, int i, int eok) {
    if (eok) push(ch, (EV_KEY_EOK << 16) | (syn[ch].v[i].note << 8));
    syn[ch].v[i].state = V_FREE;
}

static void voice_on(int ch, int note, int vel, int arp) {
    synth_t *s = &syn[ch];
    int poly = clampi(s->poly, 1, NVOICE), best = -1;
    for (int i = 0; i < poly && best < 0; i++) if (s->v[i].state == V_FREE) best = i;
    for (int i = 0; i < poly && best < 0; i++)        /* oldest released voice */
        if (s->v[i].state == V_RELEASED) {
            int b = i;
            for (int j = i + 1; j < poly; j++)
                if (s->v[j].state == V_RELEASED && s->v[j].t_off < s->v[b].t_off) b = j;
            best = b;
        }
    if (best < 0) {                                   /* else the oldest voice */
        best = 0;
        for (int j = 1; j < poly; j++) if (s->v[j].t_on < s->v[best].t_on) best = j;
    }
    if (s->v[best].state == V_ON || s->v[best].state == V_SUSTAINED) log_record(2, ch, s->v[best].note, 0);
    if (s->v[best].state != V_FREE) voice_free(ch, best, 1);
    s->v[best] = (voice_t){ note, vel, V_ON, arp, now_ms(), 0 };
    push(ch, (EV_KEY_ON << 16) | (note << 8) | vel);
    log_record(1, ch, note, vel);
}

static void voice_release(int ch, int i) {
    synth_t *s = &syn[ch];
    s->v[i].state = V_RELEASED;
    s->v[i].t_off = now_ms();
    push(ch, (EV_KEY_OFF << 16) | (s->v[i].note << 8));
    log_record(2, ch, s->v[i].note, 0);
}

static void voice_off(int ch, int note, int arp) {
    synth_t *s = &syn[ch];
    for (int i = 0; i < NVOICE; i++)
        if (s->v[i].state == V_ON && s->v[i].note == note && s->v[i].arp == arp) {
            if (s->sustain && !arp) s->v[i].state = V_SUSTAINED;
            else voice_release(ch, i);
        }
}

static void release_all(int ch, int states_mask) {
    for (int i = 0; i < NVOICE; i++)
        if ((1 << syn[ch].v[i].state) & states_mask) voice_release(ch, i);
}

static void silence(int ch) {
    for (int i = 0; i < NVOICE; i++) {
        if (syn[ch].v[i].state != V_FREE && syn[ch].v[i].state != V_RELEASED) log_record(2, ch, syn[ch].v[i].note, 0);
        syn[ch].v[i].state = V_FREE;
    }
}

static void set_sustain(int ch, int on) {
    syn[ch].sustain = on;
    if (!on) release_all(ch, 1 << V_SUSTAINED);
}

/* ---------------------------------------------------------------- arpeggiator and loops */

static long step_ms(int ch) {
    synth_t *s = &syn[ch];
    int bpm = s->arp_bpm > 0 ? s->arp_bpm : 120;
    if (ch == 1 && (s->arp_active & 2) && s->arp_sync) {   /* slave: synth 1's tempo times the ratio */
        long base = 15000L / (syn[0].arp_bpm > 0 ? syn[0].arp_bpm : 120);
        int r = s->arp_ratio;
        return r > 7 ? base / (r - 6) : r < 7 ? base * (8 - r) : base;
    }
    return 15000L / bpm;                                   /* one sixteenth */
}

static long loop_step_ms(int ch, const step_t *st) {
    int bpm = syn[ch].arp_bpm > 0 ? syn[ch].arp_bpm : 120;
    double beats = 4.0 / (1 << clampi(st->dur, 0, 5));
    if (st->dots == 1) beats *= 1.5; else if (st->dots >= 2) beats *= 1.75;
    if (st->tup == 1) beats = beats * 2 / 3; else if (st->tup == 2) beats = beats * 4 / 5;
    else if (st->tup >= 3) beats = beats * 4 / 7;
    return (long)(beats * 60000.0 / bpm);
}

/* The note played at position pos of the arpeggio over the held keys. */
static int arp_pick(synth_t *s, int pos) {
    int n = s->held_n, octs = clampi(s->arp_octave, 0, 3) + 1, len = n * octs, i, oct;
    int sorted[MAXHELD];
    memcpy(sorted, s->held_note, n * sizeof(int));
    for (int a = 1; a < n; a++) for (int b = a; b > 0 && sorted[b] < sorted[b - 1]; b--) {
        int t = sorted[b]; sorted[b] = sorted[b - 1]; sorted[b - 1] = t;
    }
    switch (s->arp_type) {
        case 1: i = len - 1 - pos % len; break;                                 /* down */
        case 2: { int per = len > 1 ? 2 * len - 2 : 1; i = pos % per; if (i >= len) i = per - i; } break;
        case 3: i = (int)((pos * 1103515245u + 12345u) >> 8) % len; break;     /* random */
        default: i = pos % len;                                                 /* up */
    }
    oct = i / n;
    if (s->arp_octtype == 1) oct = -oct;
    else if (s->arp_octtype == 2 && (oct & 1)) oct = -(oct + 1) / 2; else if (s->arp_octtype == 2) oct /= 2;
    return clampi(sorted[i % n] + 12 * oct, 0, 127);
}

static void arp_stop_note(int ch) {
    synth_t *s = &syn[ch];
    if (s->arp_note >= 0) voice_off(ch, s->arp_note, 1);
    s->arp_note = -1;
}

static void arp_advance(int ch, long now) {
    synth_t *s = &syn[ch];
    if (s->arp_active == ARP_OFF) return;
    int loop = s->arp_active & 1;
    while (now >= s->arp_next) {
        arp_stop_note(ch);
        long len;
        if (loop) {
            if (s->loop_n == 0) { s->arp_next = now + 1000; return; }
            step_t *st = &s->loop[s->arp_pos % s->loop_n];
            if (st->note) { voice_on(ch, st->note, st->vel ? st->vel : 100, 1); s->arp_note = st->note; }
            len = loop_step_ms(ch, st);
        } else {
            len = step_ms(ch);
            if (s->held_n) {
                int note = arp_pick(s, s->arp_pos);
                voice_on(ch, note, s->held_vel[0], 1);
                s->arp_note = note;
            }
        }
        s->arp_pos++;
        s->arp_next += len > 0 ? len : 1;
    }
}

static void held_remove(synth_t *s, int i) {
    s->held_n--;
    for (; i < s->held_n; i++) {
        s->held_note[i] = s->held_note[i + 1]; s->held_vel[i] = s->held_vel[i + 1]; s->held_down[i] = s->held_down[i + 1];
    }
}

/* ---------------------------------------------------------------- time */

static void advance(long now) {
    if (!initialised) {
        initialised = 1;
        for (int ch = 0; ch < 2; ch++) {
            synth_t *s = &syn[ch];
            s->vol = 99; s->poly = 16; s->pb = 8192; s->arp_active = ARP_OFF; s->arp_bpm = 120;
            s->arp_ratio = 7; s->arp_note = -1; s->loop_scale = 0xFFF; s->ops = 0x7E;
            load_builtin(s, BANK_TAG, 0);
            select_slot(s, 0);
        }
        for (int i = 0; i < 12; i++) to_key[i] = i;
    }
    for (int ch = 0; ch < 2; ch++) {
        arp_advance(ch, now);
        for (int i = 0; i < NVOICE; i++)
            if (syn[ch].v[i].state == V_RELEASED && now - syn[ch].v[i].t_off >= RELEASE_MS) voice_free(ch, i, 1);
    }
    if (demo_active) {
        long t = now - demo_t0;
        for (int k = 0; k < DEMO_LEN; k++) {
            long on = (long)k * DEMO_STEP, off = on + DEMO_STEP - 50;
            if (t >= on && (demo_active & (2 << k)) == 0) { demo_active |= 2 << k; voice_on(0, demo_notes[k], 100, 0); }
            if (t >= off && (demo_active & (2 << (k + 16))) == 0) { demo_active |= 2 << (k + 16); voice_off(0, demo_notes[k], 0); }
        }
        if (t >= (long)DEMO_LEN * DEMO_STEP) { demo_active = 0; push(0, EV_DEMO_ENDED << 16); }
    }
}

static void key_on(int ch, int note, int vel) {
    synth_t *s = &syn[ch];
    if (looprec && ch == 0 && looprec_n < MAXSTEP) {
        looprec_steps[looprec_n++] = (step_t){ note, vel, arp_duration, arp_dots, arp_tuplets };
        push(0, (EV_LOOP_MAX << 16) | looprec_n);
        push(0, (EV_REC_RT_STEP << 16) | looprec_n);
        if (looprec_n == MAXSTEP) push(0, EV_LOOP_REC_END << 16);
    }
    if (s->arp_active != ARP_OFF && !(s->arp_active & 1)) {
        for (int i = 0; i < s->held_n; i++) if (s->held_note[i] == note) { s->held_down[i] = 1; return; }
        if (s->held_n < MAXHELD) {
            s->held_note[s->held_n] = note; s->held_vel[s->held_n] = vel; s->held_down[s->held_n++] = 1;
        }
        return;
    }
    voice_on(ch, note, vel, 0);
    if (single_mode && ch == 0 && nb_dx == 2) voice_on(1, note, vel, 0);
}

static void key_off(int ch, int note) {
    synth_t *s = &syn[ch];
    if (note == 0) return;
    for (int i = 0; i < s->held_n; i++)
        if (s->held_note[i] == note) {
            s->held_down[i] = 0;
            if (!s->arp_hold) held_remove(s, i);
            break;
        }
    voice_off(ch, note, 0);
    if (single_mode && ch == 0 && nb_dx == 2) voice_off(1, note, 0);
}

/* ---------------------------------------------------------------- .syx, the 32-voice bulk dump */

static void pack_voice(const int *p, uint8_t *b) {
    memset(b, 0, 128);
    for (int n = 1; n <= 6; n++) {
        const int *o = p + 21 * (6 - n);
        uint8_t *q = b + 17 * (6 - n);
        for (int i = 0; i < 4; i++) { q[i] = clampi(o[4 + i], 0, 99); q[4 + i] = clampi(o[i], 0, 99); }
        q[8] = clampi(o[8], 0, 99); q[9] = clampi(o[9], 0, 99); q[10] = clampi(o[10], 0, 99);
        q[11] = clampi(o[11], 0, 3) | clampi(o[12], 0, 3) << 2;
        q[12] = clampi(o[13], 0, 7) | clampi(o[20], 0, 14) << 3;
        q[13] = clampi(o[14], 0, 3) | clampi(o[15], 0, 7) << 2;
        q[14] = clampi(o[16], 0, 99);
        q[15] = clampi(o[17], 0, 1) | clampi(o[18], 0, 31) << 1;
        q[16] = clampi(o[19], 0, 99);
    }
    for (int i = 0; i < 4; i++) { b[102 + i] = clampi(p[130 + i], 0, 99); b[106 + i] = clampi(p[126 + i], 0, 99); }
    b[110] = clampi(p[134], 0, 31);
    b[111] = clampi(p[135], 0, 7) | clampi(p[136], 0, 1) << 3;
    for (int i = 0; i < 4; i++) b[112 + i] = clampi(p[137 + i], 0, 99);
    b[116] = clampi(p[141], 0, 1) | clampi(p[142], 0, 5) << 1 | clampi(p[143], 0, 7) << 4;
    b[117] = clampi(p[144], 0, 48);
    for (int i = 0; i < 10; i++) b[118 + i] = clampi(p[145 + i], 32, 126);
}

static void unpack_voice(const uint8_t *b, uint8_t *p) {
    for (int n = 1; n <= 6; n++) {
        uint8_t *o = p + 21 * (6 - n);
        const uint8_t *q = b + 17 * (6 - n);
        for (int i = 0; i < 4; i++) { o[4 + i] = q[i] & 0x7F; o[i] = q[4 + i] & 0x7F; }
        o[8] = q[8] & 0x7F; o[9] = q[9] & 0x7F; o[10] = q[10] & 0x7F;
        o[11] = q[11] & 3; o[12] = q[11] >> 2 & 3;
        o[13] = q[12] & 7; o[20] = q[12] >> 3 & 0xF;
        o[14] = q[13] & 3; o[15] = q[13] >> 2 & 7;
        o[16] = q[14] & 0x7F;
        o[17] = q[15] & 1; o[18] = q[15] >> 1 & 0x1F;
        o[19] = q[16] & 0x7F;
    }
    for (int i = 0; i < 4; i++) { p[130 + i] = b[102 + i] & 0x7F; p[126 + i] = b[106 + i] & 0x7F; }
    p[134] = b[110] & 0x1F;
    p[135] = b[111] & 7; p[136] = b[111] >> 3 & 1;
    for (int i = 0; i < 4; i++) p[137 + i] = b[112 + i] & 0x7F;
    p[141] = b[116] & 1; p[142] = b[116] >> 1 & 7; p[143] = b[116] >> 4 & 7;
    p[144] = b[117] & 0x7F;
    for (int i = 0; i < 10; i++) p[145 + i] = b[118 + i] & 0x7F;
}

enum { SYX_SIZE = 4104 };

static int syx_valid(const uint8_t *d, long n) {
    return n == SYX_SIZE && d[0] == 0xF0 && d[1] == 0x43 && (d[2] & 0xF0) == 0 && d[3] == 9 &&
           d[4] == 0x20 && d[5] == 0 && d[SYX_SIZE - 1] == 0xF7;
}

static void syx_checksum(uint8_t *d) {
    int sum = 0;
    for (int i = 6; i < 6 + 4096; i++) sum += d[i];
    d[6 + 4096] = (uint8_t)(-sum & 0x7F);
}

static long read_all(int fd, uint8_t *buf, long max, long at) {
    long n = 0, r;
    while (n < max && (r = pread(fd, buf + n, max - n, at + n)) > 0) n += r;
    return n;
}

static int write_all(int fd, const uint8_t *buf, long len, long at) {
    long n = 0, r;
    while (n < len && (r = at < 0 ? write(fd, buf + n, len - n) : pwrite(fd, buf + n, len - n, at + n)) > 0) n += r;
    return n == len ? 0 : -1;
}

/* Reads a bank from fd into out; closes fd. Returns the voice count, or -1 when invalid. */
static int read_syx(int fd, uint8_t out[NSLOT][NPAR]) {
    static uint8_t d[SYX_SIZE + 1];
    long n = fd < 0 ? -1 : read_all(fd, d, SYX_SIZE + 1, 0);
    if (fd >= 0) close(fd);
    if (!syx_valid(d, n)) return -1;
    for (int k = 0; k < NSLOT; k++) unpack_voice(d + 6 + 128 * k, out[k]);
    return NSLOT;
}

static void name_patch(int *p, const char *name) {
    int len = (int)strlen(name);
    for (int i = 0; i < 10; i++) p[145 + i] = i < len ? clampi((unsigned char)name[i], 32, 126) : ' ';
}

/* ---------------------------------------------------------------- MIDI */

static void midi_message(int status, int d1, int d2) {
    int c = status & 0x0F, ch = (nb_dx == 2 && c == 1) ? 1 : 0;
    synth_t *s;
    switch (status & 0xF0) {
        case 0x90:
            if (d2 == 0) goto note_off;
            if (split && nb_dx == 2 && d1 < split_break) ch = 1;
            key_on(ch, d1, d2);
            return;
        case 0x80:
        note_off:
            if (split && nb_dx == 2 && d1 < split_break) ch = 1;
            key_off(ch, d1);
            return;
        case 0xB0:
            s = &syn[ch];
            if (d1 == 64) set_sustain(ch, (d2 >= 64) != (rev_sus != 0));
            else if (d1 == 0) { push(ch, (EV_BANK << 16) | d2); }
            else if (d1 == cc_volume) { s->vol = d2 * 99 / 127; push(ch, (EV_VOLUME << 16) | s->vol); }
            else if (d1 == cc_balance) { s->mix_bal = d2 - 64; push(ch, (EV_PAN << 16) | d2); }
            else if (d1 == cc_wheel) { s->mw = d2; push(ch, (EV_PITCH_MOD << 16) | d2); }
            else if (d1 == cc_portatime) { s->porta_time = d2 * 99 / 127; push(ch, (EV_PORTATIME << 16) | s->porta_time); }
            else if (d1 == cc_filter) { s->tamper_filter = d2 * 99 / 127; push(ch, (EV_FILTER << 16) | s->tamper_filter); }
            else if (d1 == cc_attacks) { s->tamper_attack = d2 * 99 / 127; push(ch, (EV_ATTACK << 16) | s->tamper_attack); }
            else if (d1 == cc_releases) { s->tamper_release = d2 * 99 / 127; push(ch, (EV_RELEASE << 16) | s->tamper_release); }
            else if (d1 == cc_arpbpm) { s->arp_bpm = d2 > 0 ? d2 * 2 : 1; push(ch, (EV_ARPSPEED << 16) | s->arp_bpm); }
            else if (d1 == 123) release_all(ch, 1 << V_ON | 1 << V_SUSTAINED);
            return;
        case 0xC0:
            s = &syn[ch];
            if (d1 < s->bank_n) { select_slot(s, d1); push(ch, (EV_PROGRAM_CHANGE << 16) | d1); }
            return;
        case 0xD0: syn[ch].at = d1; return;
        case 0xE0:
            syn[ch].pb = d1 | d2 << 7;
            push(ch, (EV_PITCH_BEND << 16) | syn[ch].pb);
            return;
    }
}

static int data_bytes(int status) {
    switch (status & 0xF0) {
        case 0xC0: case 0xD0: return 1;
        case 0xF0: return status == 0xF1 || status == 0xF3 ? 1 : status == 0xF2 ? 2 : 0;
        default: return 2;
    }
}

/* Raw MIDI bytes, any number of messages, running status kept per port. */
static void midi_bytes(int port, const uint8_t *b, int n) {
    static int insysex[16], have[16], data[16][2];
    port &= 15;
    for (int i = 0; i < n; i++) {
        int x = b[i];
        if (x >= 0xF8) continue;                      /* real time */
        if (x == 0xF0) { insysex[port] = 1; continue; }
        if (x == 0xF7) { insysex[port] = 0; continue; }
        if (x & 0x80) { insysex[port] = 0; midi_status[port] = x; have[port] = 0; }
        else if (insysex[port] || !midi_status[port]) continue;
        else data[port][have[port]++] = x;
        int st = midi_status[port];
        if (have[port] == data_bytes(st)) {
            if (st < 0xF0) midi_message(st, data[port][0], data[port][1]);
            else midi_status[port] = 0;
            have[port] = 0;
        }
    }
}

/* ---------------------------------------------------------------- render */

static void wav_header(uint8_t *h, uint32_t bytes) {
    uint32_t v[] = { 36 + bytes, 16, (uint32_t)rate, (uint32_t)rate * 4, bytes };
    memcpy(h, "RIFF", 4); memcpy(h + 4, &v[0], 4); memcpy(h + 8, "WAVEfmt ", 8); memcpy(h + 16, &v[1], 4);
    h[20] = 1; h[21] = 0; h[22] = 2; h[23] = 0;
    memcpy(h + 24, &v[2], 4); memcpy(h + 28, &v[3], 4);
    h[32] = 4; h[33] = 0; h[34] = 16; h[35] = 0;
    memcpy(h + 36, "data", 4); memcpy(h + 40, &v[4], 4);
}

static void render_finish(void) {
    uint8_t h[44];
    wav_header(h, (uint32_t)(render_frame * 4));
    if (write_all(render_out, h, 44, 0)) { render_errors++; snprintf(render_error, sizeof render_error, "header not written"); }
    close(render_out);
    render_out = -1; rendering = 0; render_complete = 1;
    free(render_notes); render_notes = NULL;
}

static double note_hz(int ch, int note) {
    int n = clampi(note + syn[ch].patch[144] - 24 + syn[ch].mix_trans, 0, 127), pc = n % 12;
    n += to_key[pc] - pc;
    return a440 * pow(2.0, (n - 69 + cents[pc] / 1000.0) / 12.0);
}

static int render_chunk(void) {
    enum { CHUNK = 2048 };
    static int16_t out[CHUNK * 2];
    long rel = rate * RELEASE_MS / 1000, end = render_frame + CHUNK;
    if (end > render_total) end = render_total;
    memset(out, 0, sizeof out);
    for (int k = 0; k < render_in_n; k++) {
        rnote_t *r = &render_notes[k];
        if (r->on >= end || r->off + rel <= render_frame) continue;
        double hz = note_hz(r->ch, r->note), amp = 6000.0 * r->vel / 127 * syn[r->ch].vol / 99;
        double pan = (syn[r->ch].mix_bal + 64) / 127.0;
        for (long f = r->on > render_frame ? r->on : render_frame; f < end && f < r->off + rel; f++) {
            double env = f < r->off ? 1.0 : 1.0 - (double)(f - r->off) / rel;
            double x = amp * env * sin(2 * M_PI * hz * (f - r->on) / rate);
            int16_t *o = out + 2 * (f - render_frame);
            o[0] = (int16_t)clampi(o[0] + (int)(x * (1 - pan)), -32768, 32767);
            o[1] = (int16_t)clampi(o[1] + (int)(x * pan), -32768, 32767);
        }
    }
    long n = end - render_frame;
    if (write_all(render_out, (uint8_t *)out, n * 4, -1)) {
        render_errors++;
        snprintf(render_error, sizeof render_error, "cannot write the WAV file");
        render_finish();
        return -1;
    }
    render_frame = end;
    if (render_frame >= render_total) render_finish();
    return 0;
}

/* Turns _record.bin into notes; closes fd. Returns -1 when the file is not a recording. */
static int render_load(int fd) {
    uint8_t h[8], r[8];
    long at = 8;
    static int open_note[2][128];           /* index + 1 of the sounding note, 0 = none */
    int cap = 64;
    if (read_all(fd, h, 8, 0) != 8 || memcmp(h, "ZREC", 4)) { close(fd); return -1; }
    render_notes = malloc(cap * sizeof *render_notes);
    render_in_n = 0; render_total = 0;
    memset(open_note, 0, sizeof open_note);
    while (read_all(fd, r, 8, at) == 8) {
        long frame = r[0] | r[1] << 8 | r[2] << 16 | (long)r[3] << 24;
        int kind = r[4], ch = r[5] & 1, note = r[6] & 127;
        at += 8;
        if (frame > render_total) render_total = frame;
        if (kind == 1) {
            if (render_in_n == cap) render_notes = realloc(render_notes, (cap *= 2) * sizeof *render_notes);
            render_notes[render_in_n++] = (rnote_t){ frame, -1, ch, note, r[7] };
            open_note[ch][note] = render_in_n;
        } else if (kind == 2) {
            if (open_note[ch][note]) { render_notes[open_note[ch][note] - 1].off = frame; open_note[ch][note] = 0; }
        } else {
            render_errors++;
            snprintf(render_error, sizeof render_error, "unknown record %d at %ld", kind, at - 8);
        }
    }
    close(fd);
    for (int k = 0; k < render_in_n; k++) if (render_notes[k].off < 0) render_notes[k].off = render_total;
    render_total += rate * RELEASE_MS / 1000;
    return 0;
}

/* ---------------------------------------------------------------- JNI helpers */

static jobjectArray names_array(JNIEnv *e, uint8_t bank[NSLOT][NPAR], int n) {
    jobjectArray a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/String"), NULL);
    char name[11];
    for (int k = 0; k < n; k++) {
        for (int i = 0; i < 10; i++) name[i] = (char)clampi(bank[k][145 + i], 32, 126);
        name[10] = 0;
        (*e)->SetObjectArrayElement(e, a, k, (*e)->NewStringUTF(e, name));
    }
    return a;
}

static jobjectArray bank_list(JNIEnv *e, const char *fmt, int n) {
    jobjectArray a = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/String"), NULL);
    char name[16];
    for (int k = 0; k < n; k++) {
        snprintf(name, sizeof name, fmt, k + 1);
        (*e)->SetObjectArrayElement(e, a, k, (*e)->NewStringUTF(e, name));
    }
    return a;
}

#define CH(c) (&syn[(c) & 1])

/* ---------------------------------------------------------------- engine and backend */

EXPORT void N(start_1zennonor)(JNIEnv *e, jclass c) { ENTER; started = 1; blocked = 0; LEAVE; }
EXPORT void N(stop_1zennonor)(JNIEnv *e, jclass c) { ENTER; started = 0; opensl = aaudio = 0; LEAVE; }
EXPORT void N(dx_1cfg_1sound)(JNIEnv *e, jclass c, jint x, jint f, jint r) { ENTER; frames = f; if (r > 0) rate = r; LEAVE; }
EXPORT void N(dx_1adjust_1sr)(JNIEnv *e, jclass c, jint r) { ENTER; if (r > 0) rate = r; LEAVE; }
EXPORT void N(block_1engine)(JNIEnv *e, jclass c, jboolean b) { ENTER; blocked = b; LEAVE; }
EXPORT jint N(dx_1opensles_1start)(JNIEnv *e, jclass c) { ENTER; int r = blocked ? -1 : 0; if (!r) { opensl = 1; aaudio = 0; } LEAVE; return r; }
EXPORT void N(dx_1opensles_1stop)(JNIEnv *e, jclass c) { ENTER; opensl = 0; LEAVE; }
EXPORT jboolean N(dx_1opensles_1running)(JNIEnv *e, jclass c) { ENTER; int r = opensl; LEAVE; return r; }
EXPORT jint N(dx_1aaudio_1start)(JNIEnv *e, jclass c) { ENTER; int r = blocked ? -1 : 0; if (!r) { aaudio = 1; opensl = 0; } LEAVE; return r; }
EXPORT void N(dx_1aaudio_1stop)(JNIEnv *e, jclass c) { ENTER; aaudio = 0; LEAVE; }
EXPORT jboolean N(dx_1aaudio_1running)(JNIEnv *e, jclass c) { ENTER; int r = aaudio; LEAVE; return r; }
EXPORT jint N(dx_1get_1nb_1dx)(JNIEnv *e, jclass c) { ENTER; int r = nb_dx; LEAVE; return r; }
EXPORT jint N(dx_1set_1nb_1dx)(JNIEnv *e, jclass c, jint n) { ENTER; nb_dx = n == 2 ? 2 : 1; int r = nb_dx; LEAVE; return r; }
EXPORT void N(dx_1single)(JNIEnv *e, jclass c, jboolean b) { ENTER; single_mode = b; LEAVE; }

/* ---------------------------------------------------------------- global settings */

EXPORT void N(midi_1rev_1sus_1pol)(JNIEnv *e, jclass c, jboolean b) { ENTER; rev_sus = b; LEAVE; }
EXPORT void N(midi_1set_1split)(JNIEnv *e, jclass c, jboolean b) { ENTER; split = b; LEAVE; }
EXPORT void N(midi_1set_1break)(JNIEnv *e, jclass c, jint v) { ENTER; split_break = v; LEAVE; }
EXPORT void N(set_1fix_1mark1)(JNIEnv *e, jclass c, jboolean b) { ENTER; mark1 = b; LEAVE; }
EXPORT void N(set_1compressor)(JNIEnv *e, jclass c, jboolean b) { ENTER; compressor = b; LEAVE; }
#define CC(name) EXPORT void N(set_1cc_1##name)(JNIEnv *e, jclass c, jint v) { ENTER; cc_##name = v & 0x7F; LEAVE; }
CC(volume) CC(balance) CC(wheel) CC(arpbpm) CC(portatime) CC(attacks) CC(filter) CC(releases)
EXPORT void N(dx_1adjust_1A440)(JNIEnv *e, jclass c, jint hz) { ENTER; a440 = hz; LEAVE; }
EXPORT void N(dx_1set_1cent)(JNIEnv *e, jclass c, jint k, jint v) { ENTER; cents[k % 12] = v; LEAVE; }
EXPORT void N(dx_1set_1to_1key)(JNIEnv *e, jclass c, jint k, jint v) { ENTER; to_key[k % 12] = clampi(v, 0, 11); LEAVE; }

/* ---------------------------------------------------------------- per synth */

#define SET(fn, field) EXPORT void N(fn)(JNIEnv *e, jclass c, jint ch, jint v) { ENTER; CH(ch)->field = v; LEAVE; }
#define SETB(fn, field) EXPORT void N(fn)(JNIEnv *e, jclass c, jint ch, jboolean v) { ENTER; CH(ch)->field = v; LEAVE; }
SET(dx_1set_1vol, vol) SET(dx_1set_1fx, fx) SET(dx_1set_1fx_1depth, fx_depth) SET(dx_1set_1fx_1wet, fx_wet)
SET(dx_1set_1fx_1switch, fx_switch) SET(dx_1env_1pb_1range, pb_range) SET(dx_1env_1pb_1step, pb_step)
SET(dx_1env_1at_1range, at_range) SET(dx_1env_1mw_1range, mw_range) SET(dx_1env_1porta_1time, porta_time)
SETB(dx_1env_1at_1pitch, at_pitch) SETB(dx_1env_1at_1ampli, at_ampli) SETB(dx_1env_1at_1egbias, at_egbias)
SETB(dx_1env_1mw_1pitch, mw_pitch) SETB(dx_1env_1mw_1ampli, mw_ampli) SETB(dx_1env_1mw_1egbias, mw_egbias)
SETB(dx_1env_1porta_1glissando, glissando)
SET(dx_1set_1pb, pb) SET(dx_1set_1mw, mw) SET(dx_1set_1at, at)
SET(dx_1set_1mix_1bal, mix_bal) SET(dx_1set_1mix_1trans, mix_trans) SET(dx_1set_1mix_1phase, mix_phase)
SETB(dx_1set_1tamper, tamper) SET(dx_1set_1tamper_1filter, tamper_filter) SET(dx_1set_1tamper_1attack, tamper_attack)
SET(dx_1set_1tamper_1release, tamper_release) SETB(dx_1set_1unison_1switch, unison)
SET(dx_1set_1unison_1type, unison_type) SET(dx_1set_1unison_1detune, unison_detune)
SET(dx_1set_1arpeggio_1phase, arp_phase) SET(dx_1set_1arpeggio_1type, arp_type)
SET(dx_1set_1arpeggio_1octtype, arp_octtype) SET(dx_1set_1arpeggio_1octave, arp_octave)
SET(dx_1set_1arpeggio_1ratio, arp_ratio) SETB(dx_1set_1arpeggio_1sync, arp_sync) SET(dx_1set_1loop_1step, loop_step)
EXPORT void N(dx_1set_1poly)(JNIEnv *e, jclass c, jint ch, jint v) { ENTER; CH(ch)->poly = clampi(v, 1, NVOICE); LEAVE; }
EXPORT jint N(dx_1get_1poly)(JNIEnv *e, jclass c, jint ch) { ENTER; int r = CH(ch)->poly; LEAVE; return r; }
EXPORT jint N(dx_1get_1attns)(JNIEnv *e, jclass c, jint ch) { ENTER; int r = CH(ch)->vol; LEAVE; return r; }
EXPORT void N(dx_1set_1arpeggio_1bpm)(JNIEnv *e, jclass c, jint ch, jint v) { ENTER; CH(ch)->arp_bpm = v > 0 ? v : 1; LEAVE; }
EXPORT void N(set_1arp_1duration)(JNIEnv *e, jclass c, jint v) { ENTER; arp_duration = v; LEAVE; }
EXPORT void N(set_1arp_1dots)(JNIEnv *e, jclass c, jint v) { ENTER; arp_dots = v; LEAVE; }
EXPORT void N(set_1arp_1tuplets)(JNIEnv *e, jclass c, jint v) { ENTER; arp_tuplets = v; LEAVE; }

EXPORT void N(dx_1set_1arpeggio_1active)(JNIEnv *e, jclass c, jint ch, jint v) {
    ENTER;
    synth_t *s = CH(ch);
    arp_stop_note(ch & 1);
    if (v == ARP_OFF) s->held_n = 0;
    s->arp_active = v == ARP_OFF ? ARP_OFF : v & 3;
    s->arp_pos = 0;
    s->arp_next = now_ms() + (s->arp_phase > 0 ? step_ms(ch & 1) * s->arp_phase / 100 : 0);
    LEAVE;
}

EXPORT jint N(dx_1set_1arpeggio_1hold)(JNIEnv *e, jclass c, jint ch, jboolean v) {
    ENTER;
    synth_t *s = CH(ch);
    s->arp_hold = v;
    if (!v) for (int i = s->held_n - 1; i >= 0; i--) if (!s->held_down[i]) held_remove(s, i);
    LEAVE;
    return 0;
}

/* ---------------------------------------------------------------- patch and banks */

EXPORT jint N(dx_1patch_1get_1idx)(JNIEnv *e, jclass c, jint ch, jint id) {
    ENTER; int r = id >= 0 && id < NPAR ? CH(ch)->patch[id] : -1; LEAVE; return r;
}

EXPORT void N(dx_1patch_1set_1idx)(JNIEnv *e, jclass c, jint ch, jint id, jint v) {
    ENTER;
    if (id >= 0 && id < NPAR && CH(ch)->patch[id] != v) {
        CH(ch)->patch[id] = v;
        if ((ch & 1) == 0) push(0, (EV_EDITED << 16) | 1);
    }
    LEAVE;
}

EXPORT void N(dx_1init_1voice)(JNIEnv *e, jclass c, jint a, jint b) { ENTER; init_voice(syn[0].patch); syn[0].ops = 0x7E; LEAVE; }

EXPORT jbyteArray N(dx_1get_1byte_1patch)(JNIEnv *e, jclass c, jint ch) {
    jbyte b[NPAR];
    ENTER;
    for (int i = 0; i < NPAR; i++) b[i] = (jbyte)CH(ch)->patch[i];
    LEAVE;
    jbyteArray a = (*e)->NewByteArray(e, NPAR);
    (*e)->SetByteArrayRegion(e, a, 0, NPAR, b);
    return a;
}

EXPORT void N(dx_1set_1byte_1patch)(JNIEnv *e, jclass c, jint ch, jbyteArray a) {
    jbyte b[NPAR];
    if (a == NULL || (*e)->GetArrayLength(e, a) != NPAR) return;
    (*e)->GetByteArrayRegion(e, a, 0, NPAR, b);
    ENTER;
    for (int i = 0; i < NPAR; i++) CH(ch)->patch[i] = (uint8_t)b[i];
    LEAVE;
}

EXPORT jstring N(dx_1get_1voice_1name)(JNIEnv *e, jclass c, jint ch) {
    char name[11];
    int n = 0;
    ENTER;
    for (int i = 0; i < 10; i++) name[i] = (char)clampi(CH(ch)->patch[145 + i], 32, 126);
    LEAVE;
    for (int i = 0; i < 10; i++) if (name[i] != ' ') n = i + 1;
    name[n] = 0;
    return (*e)->NewStringUTF(e, name);
}

EXPORT jint N(dx_1ops_1enabled)(JNIEnv *e, jclass c, jint ch) { ENTER; int r = CH(ch)->ops; LEAVE; return r; }
EXPORT void N(dx_1op_1enable)(JNIEnv *e, jclass c, jint ch, jint op, jboolean on) {
    ENTER;
    if (op >= 1 && op <= 6) { if (on) CH(ch)->ops |= 1 << op; else CH(ch)->ops &= ~(1 << op); }
    LEAVE;
}
EXPORT jboolean N(dx_1is_1carrier)(JNIEnv *e, jclass c, jint op) {
    ENTER; int r = op >= 0 && op < 6 && (carriers[syn[0].patch[134] & 31] >> op & 1); LEAVE; return r;
}
EXPORT jfloat N(sin)(JNIEnv *e, jclass c, jfloat x) { return sinf(x); }

EXPORT jobjectArray N(dx_1tag_1int_1names)(JNIEnv *e, jclass c) { return bank_list(e, "TAG %d", NB_TAG); }
EXPORT jobjectArray N(dx_1sysex_1int_1names)(JNIEnv *e, jclass c) { return bank_list(e, "INT %d", NB_INT); }

static jint load_builtin_call(int ch, int kind, int i, int n) {
    ENTER;
    int r = -1;
    if (i >= 0 && i < n) {
        synth_t *s = CH(ch);
        load_builtin(s, kind, i);
        select_slot(s, clampi(s->slot, 0, NSLOT - 1));
        push(ch, EV_SYSEX_CHANGED << 16);
        r = 0;
    }
    LEAVE;
    return r;
}
EXPORT jint N(dx_1load_1int_1tag)(JNIEnv *e, jclass c, jint ch, jint i) { return load_builtin_call(ch, BANK_TAG, i, NB_TAG); }
EXPORT jint N(dx_1load_1int_1sysex)(JNIEnv *e, jclass c, jint ch, jint i) { return load_builtin_call(ch, BANK_INT, i, NB_INT); }

EXPORT jint N(dx_1load_1sysex)(JNIEnv *e, jclass c, jint ch, jint pos, jint fd) {
    static uint8_t bank[NSLOT][NPAR];
    struct stat st = {0};
    if (fd >= 0) fstat(fd, &st);
    int n = read_syx(fd, bank);
    ENTER;
    if (n > 0) {
        synth_t *s = CH(ch);
        memcpy(s->bank, bank, sizeof bank);
        s->bank_kind = BANK_EXT; s->bank_index = pos; s->bank_n = n; s->loaded = pos;
        s->bank_dev = st.st_dev; s->bank_ino = st.st_ino;
        select_slot(s, clampi(s->slot, 0, n - 1));
        push(ch, EV_SYSEX_CHANGED << 16);
    }
    LEAVE;
    return n > 0 ? 0 : -1;
}

EXPORT jint N(dx_1get_1loaded)(JNIEnv *e, jclass c, jint ch) { ENTER; int r = CH(ch)->loaded; LEAVE; return r; }

EXPORT jobjectArray N(dx_1patch_1names)(JNIEnv *e, jclass c, jint ch) {
    static uint8_t bank[NSLOT][NPAR];
    ENTER;
    int n = CH(ch)->bank_n;
    memcpy(bank, CH(ch)->bank, sizeof bank);
    LEAVE;
    return names_array(e, bank, n);
}

EXPORT jobjectArray N(dx_1patch_1names_1from_1sysex)(JNIEnv *e, jclass c, jint x, jint fd) {
    static uint8_t bank[NSLOT][NPAR];
    int n = read_syx(fd, bank);
    return n > 0 ? names_array(e, bank, n) : NULL;
}

EXPORT jint N(dx_1set_1patch)(JNIEnv *e, jclass c, jint ch, jint slot) {
    ENTER;
    int r = -1;
    if (slot >= 0 && slot < CH(ch)->bank_n) { select_slot(CH(ch), slot); r = 0; }
    LEAVE;
    return r;
}

/* Names synth 1's patch and packs it; slot < 0 makes a new bank. Returns an error or NULL. A
 * bank loaded from the same file gets the voice in memory too. */
static const char *save_voice(int fd, const char *name, int slot) {
    static uint8_t d[SYX_SIZE];
    int p[NPAR];
    const char *err = NULL;
    struct stat st = {0};
    fstat(fd, &st);
    if (slot >= 0 && (read_all(fd, d, SYX_SIZE, 0) != SYX_SIZE || !syx_valid(d, SYX_SIZE))) err = "not a 32-voice bank";
    else if (slot >= NSLOT) err = "no such slot";
    else {
        ENTER;
        name_patch(syn[0].patch, name);
        memcpy(p, syn[0].patch, sizeof p);
        LEAVE;
        if (slot < 0) {
            memcpy(d, (uint8_t[]){ 0xF0, 0x43, 0x00, 0x09, 0x20, 0x00 }, 6);
            pack_voice(p, d + 6);
            init_voice(p);
            for (int k = 1; k < NSLOT; k++) pack_voice(p, d + 6 + 128 * k);
            d[SYX_SIZE - 1] = 0xF7;
        } else pack_voice(p, d + 6 + 128 * slot);
        syx_checksum(d);
        if (write_all(fd, d, SYX_SIZE, 0)) err = "cannot write the file";
        else if (slot >= 0) {
            ENTER;
            for (int ch = 0; ch < 2; ch++)
                if (syn[ch].bank_kind == BANK_EXT && syn[ch].bank_dev == st.st_dev && syn[ch].bank_ino == st.st_ino)
                    for (int i = 0; i < NPAR; i++) syn[ch].bank[slot][i] = (uint8_t)p[i];
            LEAVE;
        }
    }
    close(fd);
    return err;
}

EXPORT jstring N(dx_1sysex_1create)(JNIEnv *e, jclass c, jint fd, jstring name) {
    const char *n = (*e)->GetStringUTFChars(e, name, NULL);
    const char *err = save_voice(fd, n, -1);
    (*e)->ReleaseStringUTFChars(e, name, n);
    return err ? (*e)->NewStringUTF(e, err) : NULL;
}

EXPORT jstring N(dx_1sysex_1update)(JNIEnv *e, jclass c, jint fd, jstring name, jint slot) {
    const char *n = (*e)->GetStringUTFChars(e, name, NULL);
    const char *err = save_voice(fd, n, slot < 0 ? NSLOT : slot);
    (*e)->ReleaseStringUTFChars(e, name, n);
    return err ? (*e)->NewStringUTF(e, err) : NULL;
}

/* ---------------------------------------------------------------- keys and MIDI */

EXPORT void N(dx_1key_1on)(JNIEnv *e, jclass c, jint ch, jint note, jint vel) { ENTER; key_on(ch & 1, note & 127, clampi(vel, 1, 127)); LEAVE; }
EXPORT void N(dx_1key_1off)(JNIEnv *e, jclass c, jint ch, jint note) { ENTER; key_off(ch & 1, note & 127); LEAVE; }
EXPORT void N(dx_1all_1key_1off)(JNIEnv *e, jclass c, jint ch) { ENTER; release_all(ch & 1, 1 << V_ON | 1 << V_SUSTAINED); LEAVE; }
EXPORT void N(dx_1reset)(JNIEnv *e, jclass c, jint ch) { ENTER; silence(ch & 1); LEAVE; }
EXPORT void N(all_1off)(JNIEnv *e, jclass c) {
    ENTER;
    for (int ch = 0; ch < 2; ch++) { silence(ch); syn[ch].held_n = 0; push(ch, EV_FREE_ALL << 16); }
    LEAVE;
}
EXPORT void N(dx_1reset_1pedals)(JNIEnv *e, jclass c) {
    ENTER;
    for (int ch = 0; ch < 2; ch++) { set_sustain(ch, 0); syn[ch].mw = 0; syn[ch].at = 0; syn[ch].pb = 8192; }
    LEAVE;
}

EXPORT jint N(dx_1transmit_1raw_1midi)(JNIEnv *e, jclass c, jint port, jbyteArray a, jint off, jint count) {
    int len = a ? (*e)->GetArrayLength(e, a) : 0;
    if (off < 0 || count <= 0 || off + count > len) return -1;
    uint8_t *b = malloc(count);
    (*e)->GetByteArrayRegion(e, a, off, count, (jbyte *)b);
    ENTER;
    midi_bytes(port, b, count);
    LEAVE;
    free(b);
    return 0;
}

/* ---------------------------------------------------------------- polling */

EXPORT jint N(dx_1get_1events)(JNIEnv *e, jclass c, jint side) {
    ENTER;
    synth_t *s = CH(side);
    int r = 0;
    if (s->count) { r = s->ring[s->head]; s->head = (s->head + 1) % RING; s->count--; }
    LEAVE;
    return r;
}

EXPORT jint N(dx_1get_1levels)(JNIEnv *e, jclass c, jint side) {
    ENTER;
    synth_t *s = CH(side);
    double sum = 0, pan = (s->mix_bal + 64) / 127.0;
    long now = now_ms();
    for (int i = 0; i < NVOICE; i++) {
        if (s->v[i].state == V_FREE) continue;
        double env = s->v[i].state == V_RELEASED ? 1.0 - (now - s->v[i].t_off) / (double)RELEASE_MS : 1.0;
        sum += env * s->v[i].vel / 127.0;
    }
    sum *= 12.0 * s->vol / 99;
    int l = clampi((int)ceil(sum * 2 * (1 - pan)), 0, 16), r = clampi((int)ceil(sum * 2 * pan), 0, 16);
    LEAVE;
    return l << 5 | r;
}

EXPORT jint N(dx_1get_1chanmap)(JNIEnv *e, jclass c, jint side) {
    ENTER;
    int r = 0;
    for (int i = 0; i < NVOICE; i++) if (CH(side)->v[i].state != V_FREE) r |= 1 << i;
    LEAVE;
    return r;
}

/* ---------------------------------------------------------------- loop recorder */

EXPORT jint N(dx_1set_1arpeggio_1loop)(JNIEnv *e, jclass c, jint ch, jint fd) {
    uint8_t d[8 + MAXSTEP * 5];
    long n = fd < 0 ? 0 : read_all(fd, d, sizeof d, 0);
    if (fd >= 0) close(fd);
    if (n < 7 || memcmp(d, "SPZ1", 4) || d[6] > MAXSTEP || n != 7 + 5L * d[6]) return -1;
    ENTER;
    synth_t *s = CH(ch);
    s->loop_scale = (d[4] | d[5] << 8) & 0xFFF;
    s->loop_n = d[6];
    for (int k = 0; k < s->loop_n; k++) {
        uint8_t *q = d + 7 + 5 * k;
        s->loop[k] = (step_t){ q[0], q[1], q[2], q[3], q[4] };
    }
    s->arp_pos = 0;
    push(ch & 1, (EV_SCALE << 16) | s->loop_scale);
    LEAVE;
    return 0;
}

EXPORT void N(dx_1loop_1null)(JNIEnv *e, jclass c, jint ch) {
    ENTER; CH(ch)->loop_n = 0; CH(ch)->loop_scale = 0xFFF; push(ch & 1, (EV_SCALE << 16) | 0xFFF); LEAVE;
}

EXPORT jint N(dx_1loop_1record)(JNIEnv *e, jclass c, jboolean start) {
    ENTER;
    int r = looprec_n;
    if (start) { looprec = 1; r = looprec_n = 0; }
    else looprec = 0;
    LEAVE;
    return r;
}

static jint loop_edit(int add_rest) {
    ENTER;
    if (add_rest && looprec_n < MAXSTEP) looprec_steps[looprec_n++] = (step_t){ 0, 0, arp_duration, arp_dots, arp_tuplets };
    else if (!add_rest && looprec_n > 0) looprec_n--;
    int r = looprec_n;
    push(0, (EV_REC_RT_STEP << 16) | r);
    LEAVE;
    return r;
}
EXPORT jint N(dx_1loop_1skip)(JNIEnv *e, jclass c) { return loop_edit(1); }
EXPORT jint N(dx_1loop_1back)(JNIEnv *e, jclass c) { return loop_edit(0); }
EXPORT jint N(dx_1loop_1check)(JNIEnv *e, jclass c, jint v) { ENTER; int r = looprec_n; LEAVE; return r; }
EXPORT void N(dx_1loop_1abort)(JNIEnv *e, jclass c) { ENTER; looprec = looprec_n = 0; LEAVE; }

EXPORT jshort N(dx_1loop_1keyflags)(JNIEnv *e, jclass c) {
    ENTER;
    int r = 0;
    for (int k = 0; k < looprec_n; k++) if (looprec_steps[k].note) r |= 1 << (looprec_steps[k].note % 12);
    LEAVE;
    return (jshort)r;
}

EXPORT jint N(dx_1loop_1save)(JNIEnv *e, jclass c, jint fd, jshort scale) {
    uint8_t d[8 + MAXSTEP * 5];
    if (fd < 0) return -1;
    ENTER;
    int n = looprec_n;
    memcpy(d, "SPZ1", 4);
    d[4] = scale & 0xFF; d[5] = (scale >> 8) & 0x0F; d[6] = n;
    for (int k = 0; k < n; k++) {
        step_t *st = &looprec_steps[k];
        memcpy(d + 7 + 5 * k, (uint8_t[]){ st->note, st->vel, st->dur, st->dots, st->tup }, 5);
    }
    looprec_n = 0;
    LEAVE;
    int r = write_all(fd, d, 7 + 5L * n, -1);
    close(fd);
    return r;
}

/* ---------------------------------------------------------------- recorder and render */

EXPORT jint N(dx_1record_1start)(JNIEnv *e, jclass c, jint fd) {
    ENTER;
    int r = -1;
    if (fd >= 0 && rec_fd < 0) {
        uint8_t h[8] = { 'Z', 'R', 'E', 'C', rate, rate >> 8, rate >> 16, rate >> 24 };
        if (write_all(fd, h, 8, -1) == 0) { rec_fd = fd; rec_t0 = now_ms(); r = 0; }
    }
    if (r && fd >= 0) close(fd);
    LEAVE;
    return r;
}

EXPORT void N(dx_1record_1stop)(JNIEnv *e, jclass c) {
    ENTER;
    if (rec_fd >= 0) {
        for (int ch = 0; ch < 2; ch++)          /* notes still sounding end here */
            for (int i = 0; i < NVOICE; i++)
                if (syn[ch].v[i].state == V_ON || syn[ch].v[i].state == V_SUSTAINED) log_record(2, ch, syn[ch].v[i].note, 0);
        close(rec_fd);
        rec_fd = -1;
    }
    LEAVE;
}

EXPORT jboolean N(dx_1is_1recording)(JNIEnv *e, jclass c) { ENTER; int r = rec_fd >= 0; LEAVE; return r; }
EXPORT jboolean N(dx_1is_1rendering)(JNIEnv *e, jclass c) { ENTER; int r = rendering; LEAVE; return r; }
EXPORT void N(file_1close)(JNIEnv *e, jclass c, jint fd) { if (fd >= 0) close(fd); }

EXPORT jint N(dx_1record_1start_1rendering)(JNIEnv *e, jclass c, jint in, jint out) {
    uint8_t h[44];
    ENTER;
    int r = -1;
    if (!rendering && in >= 0 && out >= 0) {
        render_errors = 0; render_error[0] = 0;
        if (render_load(in) == 0) {
            in = -1;
            wav_header(h, 0);
            if (write_all(out, h, 44, -1) == 0) {
                render_out = out; render_frame = 0; rendering = 1; render_complete = 0; render_abort = 0; r = 0;
            } else { free(render_notes); render_notes = NULL; }
        } else in = -1;
    }
    if (r) { if (in >= 0) close(in); if (out >= 0) close(out); }
    LEAVE;
    return r;
}

EXPORT jint N(dx_1record_1render)(JNIEnv *e, jclass c) { ENTER; int r = rendering ? render_chunk() : 0; LEAVE; return r; }
EXPORT jint N(record_1render_1percent)(JNIEnv *e, jclass c) {
    ENTER;
    int r = render_total > 0 ? (int)(render_frame * 100 / render_total) : 0;
    LEAVE;
    return clampi(r, 0, 99);
}
EXPORT jboolean N(is_1record_1render_1complete)(JNIEnv *e, jclass c) { ENTER; int r = render_complete; LEAVE; return r; }
EXPORT void N(record_1render_1abort)(JNIEnv *e, jclass c, jboolean b) { ENTER; render_abort = b; if (rendering) render_finish(); LEAVE; }
EXPORT jint N(get_1render_1nb_1errors)(JNIEnv *e, jclass c) { ENTER; int r = render_errors; LEAVE; return r; }
EXPORT jstring N(get_1render_1last_1error)(JNIEnv *e, jclass c) {
    char msg[96];
    ENTER;
    memcpy(msg, render_error, sizeof msg);
    LEAVE;
    return msg[0] ? (*e)->NewStringUTF(e, msg) : NULL;
}

/* ---------------------------------------------------------------- demo */

EXPORT void N(start_1demox)(JNIEnv *e, jclass c) {
    ENTER;
    push(0, EV_DEMO_STARTED << 16);
    demo_active = 1;
    demo_t0 = now_ms();
    advance(demo_t0);
    LEAVE;
}

EXPORT void N(stop_1demox)(JNIEnv *e, jclass c) {
    ENTER;
    if (demo_active) {
        for (int k = 0; k < DEMO_LEN; k++) voice_off(0, demo_notes[k], 0);
        demo_active = 0;
        push(0, EV_DEMO_ENDED << 16);
    }
    LEAVE;
}

/* ---------------------------------------------------------------- what the engine holds, for the tests */

#define F(x) { #x, offsetof(synth_t, x) }
static const struct { const char *name; size_t off; } synth_fields[] = {
    F(vol), F(poly), F(fx), F(fx_depth), F(fx_switch), F(fx_wet), F(mw_range), F(at_range), F(pb_range),
    F(pb_step), F(porta_time), F(mw_pitch), F(mw_ampli), F(mw_egbias), F(at_pitch), F(at_ampli), F(at_egbias),
    F(glissando), F(mw), F(at), F(pb), F(mix_bal), F(mix_trans), F(mix_phase), F(sustain), F(tamper),
    F(tamper_filter), F(tamper_attack), F(tamper_release), F(unison), F(unison_type), F(unison_detune),
    F(arp_active), F(arp_bpm), F(arp_phase), F(arp_type), F(arp_octtype), F(arp_octave), F(arp_ratio),
    F(arp_sync), F(arp_hold), F(loop_step), F(loop_n), F(loop_scale), F(slot), F(bank_kind), F(bank_index) };
#define G(x) { #x, &x }
static const struct { const char *name; int *v; } globals[] = {
    G(nb_dx), G(single_mode), G(started), G(a440), G(mark1), G(compressor), G(rev_sus), G(split), G(split_break),
    G(cc_volume), G(cc_balance), G(cc_wheel), G(cc_arpbpm), G(cc_portatime), G(cc_attacks), G(cc_filter),
    G(cc_releases), G(arp_duration), G(arp_dots), G(arp_tuplets), G(frames), G(rate), G(render_abort) };

/* Synth ch's setting, or a global one, by its name here; cent<k> and to_key<k> by pitch class. */
JNIEXPORT jint JNICALL Java_stubs_EngineState_get(JNIEnv *e, jclass c, jint ch, jstring jname) {
    const char *name = (*e)->GetStringUTFChars(e, jname, NULL);
    int r = -1, k;
    ENTER;
    for (size_t i = 0; i < sizeof synth_fields / sizeof synth_fields[0]; i++)
        if (!strcmp(name, synth_fields[i].name)) r = *(int *)((char *)CH(ch) + synth_fields[i].off);
    for (size_t i = 0; i < sizeof globals / sizeof globals[0]; i++)
        if (!strcmp(name, globals[i].name)) r = *globals[i].v;
    if (sscanf(name, "cent%d", &k) == 1) r = cents[k % 12];
    if (sscanf(name, "to_key%d", &k) == 1) r = to_key[k % 12];
    LEAVE;
    (*e)->ReleaseStringUTFChars(e, jname, name);
    return r;
}

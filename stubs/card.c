/*
 * Stand-in for the microSD secure-element card, a device that can't be had. It is plain: it
 * answers the 512-byte requests that SDAPDUConnection writes, so that the library's code runs.
 * What a test or the example sets is read on each request from card.ini in the card's folder
 * (key=value lines: firmware, status, atr, cdi, log; see the README); boost mode, auto RF,
 * payment state, stored data, registers and the contact card's protocol state live in memory.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FRAME 512
#define DATA 16
#define MAX_DATA 480
#define TRAILER 496
/* the terminal's IFSD: the library never asks for more, so the card keeps to ISO 7816-3's default */
#define IFSD 32

static const unsigned char trailer[16] = { 0xF4, 'D', 'F', '=', 0xC6, '[', 0xF2, 'D', 0xD0, 'L', 'T', 'R', '/', 'S', 0xED, 'P' };
/* the AID of the payment application */
static const unsigned char aid[] = { 0xA0, 0x00, 0x00, 0x00, 0x03, 0x10, 0x10 };

struct settings {
	int fw[3];
	unsigned char status[2];
	unsigned char atr[33], cdi[255], log[255];
	int atrLen, cdiLen, logLen;
};

static int sessionOpen, boost, autoRf, payOn;
static unsigned char stored[256][MAX_DATA];
static unsigned char registers[MAX_DATA];
static int powered;
/* T=0 and the payment application: data waiting for GET RESPONSE */
static unsigned char pending[258], appPending[255];
static int pendingLen, appPendingLen, selected;
/* T=1: sequence numbers, the chained command, the response being sent and the last block */
static int cardSeq, termSeq;
static unsigned char chainIn[600], chainOut[260], lastBlock[IFSD + 4];
static int chainInLen, chainOutLen, chainOutPos, lastBlockLen;

static int hex(const char *v, unsigned char *out, int max)
{
	int n = 0, k;
	unsigned int b;
	while (n < max && sscanf(v, " %2x%n", &b, &k) == 1) {
		out[n++] = (unsigned char)b;
		v += k;
	}
	return n;
}

static void readSettings(const char *folder, struct settings *s)
{
	char path[4200], line[800];
	memset(s, 0, sizeof *s);
	s->fw[0] = 6;
	s->fw[2] = 50;
	s->atrLen = hex("3B 80 00", s->atr, sizeof s->atr);
	snprintf(path, sizeof path, "%scard.ini", folder);
	FILE *f = fopen(path, "r");
	if (!f)
		return;
	while (fgets(line, sizeof line, f)) {
		char *v = strchr(line, '=');
		if (!v || line[0] == '#')
			continue;
		*v++ = 0;
		if (!strcmp(line, "firmware"))
			sscanf(v, "%d.%d.%d", &s->fw[0], &s->fw[1], &s->fw[2]);
		else if (!strcmp(line, "status"))
			hex(v, s->status, 2);
		else if (!strcmp(line, "atr"))
			s->atrLen = hex(v, s->atr, sizeof s->atr);
		else if (!strcmp(line, "cdi"))
			s->cdiLen = hex(v, s->cdi, sizeof s->cdi);
		else if (!strcmp(line, "log"))
			s->logLen = hex(v, s->log, sizeof s->log);
	}
	fclose(f);
}

/* byte 0: flags (0x20 locked); byte 1: bit 0 contactless on, bit 1 in reader field, bit 2 */
static int cardState(const struct settings *s, unsigned char *out)
{
	if (s->status[0] & 0x20)
		payOn = 0;
	out[0] = s->status[0];
	out[1] = (unsigned char)((s->status[1] & ~1) | payOn);
	return 2;
}

static int sw(unsigned char *rsp, int n, int word)
{
	rsp[n] = (unsigned char)(word >> 8);
	rsp[n + 1] = (unsigned char)word;
	return n + 2;
}

/* The payment application behind Execute Macro; returns the response APDU's length. */
static int application(const struct settings *s, const unsigned char *a, int n, unsigned char *rsp)
{
	/* a proprietary-class command may come behind a 00 byte */
	if (n > 5 && a[0] == 0x00 && a[1] == 0x80) {
		a++;
		n--;
	}
	if (n < 4)
		return sw(rsp, 0, 0x6700);
	if (a[1] == 0xA4) {
		selected = n >= 5 + (int)sizeof aid && a[4] == sizeof aid && !memcmp(a + 5, aid, sizeof aid);
		return sw(rsp, 0, selected ? 0x9000 : 0x6A82);
	}
	if (a[1] == 0xC0) {
		int r = appPendingLen;
		memcpy(rsp, appPending, r);
		appPendingLen = 0;
		return sw(rsp, r, 0x9000);
	}
	if (!selected)
		return sw(rsp, 0, 0x6985);
	if (a[1] == 0xCA && a[2] == 0x9F && a[3] == 0x50 && s->cdiLen) {
		memcpy(rsp, s->cdi, s->cdiLen);
		return sw(rsp, s->cdiLen, 0x9000);
	}
	if (a[1] == 0xCA && a[2] == 0x9F && a[3] == 0x4D) {
		/* log entry: the log file's SFI, as READ RECORD's P2 names it, and its record count */
		rsp[0] = 0xA4 >> 3;
		rsp[1] = s->logLen ? 1 : 0;
		return sw(rsp, 2, 0x9000);
	}
	if (a[1] == 0xCA)
		return sw(rsp, 0, 0x6A88);
	if (a[1] == 0xB2) {
		if (!s->logLen)
			return sw(rsp, 0, 0x6A83);
		memcpy(appPending, s->log, s->logLen);
		appPendingLen = s->logLen;
		return sw(rsp, 0, 0x6100 | s->logLen);
	}
	if (a[1] == 0xDA)
		return sw(rsp, 0, 0x9000);
	return sw(rsp, 0, 0x6D00);
}

/* Walks the script: each step is A5, slot, kind, a byte, the operation, a length and that many
 * bytes. Each APDU step (operation 13 or 14) gives a record: 5A, slot, kind, SW1, SW2, length, data. */
static int macro(const struct settings *s, const unsigned char *m, int len, unsigned char *out)
{
	int n = 0, i = 0;
	while (i + 6 <= len) {
		if (m[i] != 0xA5) {
			i++;
			continue;
		}
		const unsigned char *step = m + i;
		unsigned char rsp[260];
		i += 6 + step[5];
		if (step[4] != 0x13 && step[4] != 0x14)
			continue;
		int r = application(s, step + 6, step[5], rsp);
		if (n + 6 + r - 2 > MAX_DATA)
			break;
		out[n++] = 0x5A;
		out[n++] = step[1];
		out[n++] = step[2];
		out[n++] = rsp[r - 2];
		out[n++] = rsp[r - 1];
		out[n++] = (unsigned char)(r - 2);
		memcpy(out + n, rsp, r - 2);
		n += r - 2;
	}
	return n;
}

/* The contact card's applet: a loopback that keeps a command's data and returns its length. */
static int loopback(const unsigned char *apdu, int n, unsigned char *data)
{
	int lc = n > 5 ? apdu[4] : 0;
	if (lc > n - 5)
		lc = n - 5;
	memcpy(data, apdu + 5, lc);
	return lc;
}

/* T=0: data is announced with 61 Lx and fetched with GET RESPONSE. */
static int t0(const unsigned char *apdu, int n, unsigned char *rsp)
{
	if (n >= 4 && apdu[0] == 0x00 && apdu[1] == 0xC0) {
		int r = pendingLen;
		memcpy(rsp, pending, r);
		pendingLen = 0;
		return sw(rsp, r, 0x9000);
	}
	pendingLen = loopback(apdu, n, pending);
	return sw(rsp, 0, pendingLen ? 0x6100 | pendingLen : 0x9000);
}

/* the XOR of n bytes: a T=1 block's LRC, and a PPS's bytes with its PCK give zero */
static unsigned char lrc(const unsigned char *p, int n)
{
	unsigned char x = 0;
	for (int i = 0; i < n; i++)
		x ^= p[i];
	return x;
}

static int block(unsigned char pcb, const unsigned char *inf, int len, unsigned char *out)
{
	out[0] = 0;
	out[1] = pcb;
	out[2] = (unsigned char)len;
	if (len)
		memcpy(out + 3, inf, len);
	out[len + 3] = lrc(out, len + 3);
	return len + 4;
}

/* sends the next I-block of the response, with the more-data bit while more follows */
static int nextBlock(unsigned char *out)
{
	int len = chainOutLen - chainOutPos > IFSD ? IFSD : chainOutLen - chainOutPos;
	unsigned char pcb = (unsigned char)(cardSeq << 6 | (chainOutPos + len < chainOutLen ? 0x20 : 0));
	lastBlockLen = block(pcb, chainOut + chainOutPos, len, lastBlock);
	chainOutPos += len;
	cardSeq ^= 1;
	memcpy(out, lastBlock, lastBlockLen);
	return lastBlockLen;
}

/* T=1 (ISO 7816-3): one block in, one block out. */
static int t1(const unsigned char *b, int n, unsigned char *out)
{
	unsigned char pcb = b[1];
	int len = b[2];
	if (n < 4 || len + 4 > n || lrc(b, len + 4))
		return block((unsigned char)(0x81 | termSeq << 4), NULL, 0, out);
	if (!(pcb & 0x80)) {
		if ((pcb >> 6 & 1) != termSeq || chainInLen + len > (int)sizeof chainIn)
			return block((unsigned char)(0x82 | termSeq << 4), NULL, 0, out);
		termSeq ^= 1;
		memcpy(chainIn + chainInLen, b + 3, len);
		chainInLen += len;
		if (pcb & 0x20)
			return block((unsigned char)(0x80 | termSeq << 4), NULL, 0, out);
		chainOutLen = sw(chainOut, loopback(chainIn, chainInLen, chainOut), 0x9000);
		chainOutPos = 0;
		chainInLen = 0;
		return nextBlock(out);
	}
	if ((pcb & 0xC0) == 0x80) {
		if (chainOutPos < chainOutLen && (pcb >> 4 & 1) == cardSeq)
			return nextBlock(out);
		memcpy(out, lastBlock, lastBlockLen);
		return lastBlockLen;
	}
	if (pcb == 0xC0)
		cardSeq = termSeq = 0;
	chainInLen = chainOutLen = chainOutPos = 0;
	return block(pcb | 0x20, b + 3, len, out);
}

static int device(const struct settings *s, int ins, int len, const unsigned char *d, unsigned char *out, int *group)
{
	if (ins == 0x20) {
		sessionOpen = 1;
		out[0] = out[1] = 0;
		for (int i = 2; i < 10; i++)
			out[i] = (unsigned char)rand();
		return 10;
	}
	if (!sessionOpen) {
		*group = 5;
		return 0;
	}
	switch (ins) {
	case 0x21:
		return 0;
	case 0x22:
		sessionOpen = 0;
		return 0;
	case 0x01:
		for (int i = 0; i < 3; i++)
			out[i] = (unsigned char)s->fw[i];
		return 3;
	case 0x02:
		return cardState(s, out);
	case 0x0b:
		if (len == 0) {
			out[0] = (unsigned char)boost;
			return 1;
		}
		boost = d[0];
		return 0;
	case 0x0c:
		autoRf = d[0];
		return 0;
	case 0x08:
	case 0x09:
		if (s->status[0] & 0x20)
			*group = 1;
		else
			payOn = 1;
		return cardState(s, out);
	case 0x0a:
		payOn = 0;
		return cardState(s, out);
	case 0x80:
		memcpy(stored[len & 0xff], d, MAX_DATA);
		return 0;
	case 0x90:
		memcpy(out, stored[d[1]], MAX_DATA);
		return MAX_DATA;
	case 0xd0:
		return macro(s, d, len, out);
	}
	*group = 2;
	return 0;
}

static int contact(const struct settings *s, int ins, int len, const unsigned char *d, unsigned char *out, int *status)
{
	switch (ins) {
	case 0x11:
	case 0x12:
		powered = 1;
		cardSeq = termSeq = chainInLen = chainOutLen = chainOutPos = pendingLen = 0;
		memcpy(out, s->atr, s->atrLen);
		if (!s->atrLen)
			*status = 0xE0;
		return s->atrLen;
	case 0xff:
		powered = 0;
		return 0;
	case 0xd0:
		/* PPS: echoed when PPSS, PPS0, PPS1 and PCK XOR to zero, else refused */
		if (lrc(d, len)) {
			*status = 0xE6;
			return 0;
		}
		memcpy(out, d, len);
		return len;
	case 0xef:
	case 0xed:
	case 0xec:
	case 0xee:
		return 0;
	case 0x13:
	case 0x14:
	case 0x1a:
		if (!powered) {
			*status = 0xE3;
			return 0;
		}
		return ins == 0x1a ? t1(d, len, out) : t0(d, len, out);
	}
	*status = 0xC1;
	return 0;
}

void card_answer(const char *folder, const unsigned char *req, unsigned char *reply)
{
	struct settings s;
	unsigned char out[MAX_DATA];
	int cls = req[0] << 8 | req[1], ins = req[2] << 8 | req[3], len = req[4] << 8 | req[5];
	int group = 0, status = 0, n = 0;
	const unsigned char *d = req + DATA;

	readSettings(folder, &s);
	if (cls == 0x2000) {
		status = ins & 0xff;
		n = device(&s, ins, len, d, out, &group);
	} else if (cls == 0x0000) {
		n = contact(&s, ins, len > MAX_DATA ? MAX_DATA : len, d, out, &status);
	} else if (cls == 0xff00 && ins == 0x03) {
		memcpy(out, registers, MAX_DATA);
		n = MAX_DATA;
	} else if (cls == 0xff00 && ins == 0x04 && len >= 2) {
		registers[d[len - 2]] = d[len - 1];
	} else {
		group = 2;
	}
	memset(reply, 0, FRAME);
	reply[0] = req[0];
	reply[1] = req[1];
	reply[2] = (unsigned char)group;
	reply[3] = (unsigned char)status;
	reply[4] = (unsigned char)(n >> 8);
	reply[5] = (unsigned char)n;
	reply[6] = req[6];
	reply[7] = req[7];
	memcpy(reply + DATA, out, n);
	memcpy(reply + TRAILER, trailer, sizeof trailer);
}

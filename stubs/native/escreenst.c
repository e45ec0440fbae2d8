/*
 * Stand-in for the device library libescreenst (framebuffer capture on a rooted device), behind
 * the natives of com.zalletia.escreen.ScreenCap. Its screen is 1280x720 and blank: every capture
 * is a uniform mid-grey frame, encoded as a real baseline (greyscale) JPEG.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SCREEN_W 1280
#define SCREEN_H 720

/*
 * Every 8x8 block of a uniform grey 128 has DC 0 and no AC, and both Huffman tables hold one
 * 1-bit code (DC category 0, AC end of block), so the scan is 2 zero bits per block, padded
 * with 1-bits.
 */
static unsigned char *encode_frame(int *size)
{
	static const unsigned char sof[] = { 0xFF, 0xC0, 0, 11, 8, SCREEN_H >> 8, SCREEN_H & 0xFF,
		SCREEN_W >> 8, SCREEN_W & 0xFF, 1, 1, 0x11, 0 };
	static const unsigned char sos[] = { 0xFF, 0xDA, 0, 8, 1, 1, 0x00, 0, 63, 0 };
	long bits = 2L * ((SCREEN_W + 7) / 8) * ((SCREEN_H + 7) / 8);
	int scan = (int) ((bits + 7) / 8);
	unsigned char *p, *out = malloc(2 + 69 + sizeof(sof) + 2 * 22 + sizeof(sos) + scan + 2);
	int t;

	p = out;
	*p++ = 0xFF; *p++ = 0xD8;                      /* SOI */
	*p++ = 0xFF; *p++ = 0xDB; *p++ = 0; *p++ = 67; *p++ = 0; /* DQT 0: all ones */
	memset(p, 1, 64); p += 64;
	memcpy(p, sof, sizeof(sof)); p += sizeof(sof);  /* SOF0 */
	for (t = 0; t < 2; t++) {                       /* DHT: DC 0, then AC 0 */
		*p++ = 0xFF; *p++ = 0xC4; *p++ = 0; *p++ = 20; *p++ = t << 4;
		memset(p, 0, 16); p[0] = 1; p += 16;        /* one code of length 1 */
		*p++ = 0;                                   /* category 0 / end of block */
	}
	memcpy(p, sos, sizeof(sos)); p += sizeof(sos);  /* SOS */
	memset(p, 0, scan); p += scan;
	if (bits % 8)
		p[-1] = (1 << (8 - bits % 8)) - 1;
	*p++ = 0xFF; *p++ = 0xD9;                      /* EOI */
	*size = (int) (p - out);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudCapScreen(JNIEnv *env,
		jclass cls, jint rotate, jint fd, jint bpp)
{
	int size;
	unsigned char *jpeg = encode_frame(&size);
	jbyteArray result = (*env)->NewByteArray(env, size);

	(*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) jpeg);
	free(jpeg);
	return result;
}

JNIEXPORT void JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudEScreenDeinit(JNIEnv *env, jclass cls)
{
}

/* Writes one capture to filePath, or to /tmp/escreen-capture.jpg when it is null. */
JNIEXPORT void JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudCapScreen2File(JNIEnv *env,
		jclass cls, jstring filePath)
{
	const char *path = filePath ? (*env)->GetStringUTFChars(env, filePath, NULL)
		: "/tmp/escreen-capture.jpg";
	int size;
	unsigned char *jpeg = encode_frame(&size);
	FILE *f = fopen(path, "wb");

	if (f) {
		fwrite(jpeg, 1, size, f);
		fclose(f);
	}
	free(jpeg);
	if (filePath)
		(*env)->ReleaseStringUTFChars(env, filePath, path);
}

JNIEXPORT jint JNICALL Java_com_zalletia_escreen_ScreenCap_EEShareCapGetScrW(JNIEnv *env, jclass cls)
{
	return SCREEN_W;
}

JNIEXPORT jint JNICALL Java_com_zalletia_escreen_ScreenCap_EEShareCapGetScrH(JNIEnv *env, jclass cls)
{
	return SCREEN_H;
}

JNIEXPORT jint JNICALL Java_com_zalletia_escreen_ScreenCap_ECloudEScreenInit(JNIEnv *env,
		jclass cls, jint dither, jint padding1, jint padding2)
{
	return 0;
}

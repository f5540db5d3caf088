/*
 * Stand-in for what Android's VPN facility does in the kernel for an app: attaches an opened
 * /dev/net/tun to a named tun interface, and marks a socket so that it leaves by the real network
 * (SO_MARK), as VpnService.protect does on a phone. Used by the shadows in stubs/src.
 */
#include <jni.h>
#include <linux/if.h>
#include <linux/if_tun.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>

JNIEXPORT jint JNICALL Java_vpn_flashapp_stubs_NetStub_attachTun(JNIEnv *env, jclass cls, jint fd, jstring name)
{
	struct ifreq ifr;
	const char *chars = (*env)->GetStringUTFChars(env, name, NULL);

	memset(&ifr, 0, sizeof(ifr));
	ifr.ifr_flags = IFF_TUN | IFF_NO_PI;
	strncpy(ifr.ifr_name, chars, IFNAMSIZ - 1);
	(*env)->ReleaseStringUTFChars(env, name, chars);
	return ioctl(fd, TUNSETIFF, &ifr);
}

JNIEXPORT jint JNICALL Java_vpn_flashapp_stubs_NetStub_setMark(JNIEnv *env, jclass cls, jint fd, jint mark)
{
	return setsockopt(fd, SOL_SOCKET, SO_MARK, &mark, sizeof(mark));
}

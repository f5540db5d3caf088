/*
 * libzsp: the packet layer under LocalVpnService.
 *
 * TunPacketHandler.handleTun is the only reader of the tun. Each app TCP connection
 * (10.25.1.1:sport -> ip:port) is turned into a connection ip:sport -> 10.25.1.1:1337, which
 * TcpProxyServer accepts; its answers are turned back. The real destination of each connection
 * is kept under the app's source port for TcpSocketCache.getCacheEntry. UDP datagrams are handed
 * to UdpHookHandler.handleUDP, which sends them from protected sockets and writes the answers
 * back into the tun.
 */
#include <jni.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdint.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define VPN_ADDR 0x0A190101u /* 10.25.1.1 */
#define PROXY_PORT 1337
#define POLL_MS 200
#define UDP_IDLE_SECONDS 60
#define UDP_MAX_SESSIONS 256
#define PACKET_SIZE 65536

static volatile int tun_stop;
static volatile int udp_stop;
/* ((uint64_t) ip << 32) | port of each app connection, by the app's source port */
static uint64_t tcp_table[65536];
/* tun thread -> udp thread: whole IPv4/UDP packets */
static int udp_pair[2];

struct udp_session {
	int sock;
	uint16_t sport;
	uint32_t ip;
	uint16_t port;
	time_t last;
};

static uint16_t get16(const uint8_t *p) { return (uint16_t) (p[0] << 8 | p[1]); }
static uint32_t get32(const uint8_t *p) { return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3]; }
static void put16(uint8_t *p, uint16_t v) { p[0] = v >> 8; p[1] = v & 0xFF; }
static void put32(uint8_t *p, uint32_t v) { put16(p, v >> 16); put16(p + 2, v & 0xFFFF); }

static uint32_t sum16(const uint8_t *p, size_t len, uint32_t sum)
{
	size_t i;
	for (i = 0; i + 1 < len; i += 2)
		sum += get16(p + i);
	if (len & 1)
		sum += (uint32_t) p[len - 1] << 8;
	return sum;
}

static uint16_t fold(uint32_t sum)
{
	while (sum >> 16)
		sum = (sum & 0xFFFF) + (sum >> 16);
	return (uint16_t) ~sum;
}

/* Sets the IP header checksum and the TCP or UDP checksum of a whole IPv4 packet. */
static void fix_checksums(uint8_t *pkt, size_t len)
{
	size_t ihl = (pkt[0] & 0x0F) * 4;
	size_t l4len = len - ihl;
	uint8_t *l4 = pkt + ihl;
	int at = pkt[9] == IPPROTO_TCP ? 16 : 6;
	uint32_t sum;
	uint16_t check;

	put16(pkt + 10, 0);
	put16(pkt + 10, fold(sum16(pkt, ihl, 0)));

	put16(l4 + at, 0);
	sum = sum16(pkt + 12, 8, 0) + pkt[9] + (uint32_t) l4len;
	check = fold(sum16(l4, l4len, sum));
	if (check == 0 && pkt[9] == IPPROTO_UDP)
		check = 0xFFFF;
	put16(l4 + at, check);
}

static void nat_tcp(int tun, uint8_t *pkt, size_t len)
{
	size_t ihl = (pkt[0] & 0x0F) * 4;
	uint8_t *tcp = pkt + ihl;
	uint16_t sport, dport;
	uint64_t entry;

	if (len < ihl + 20 || get32(pkt + 12) != VPN_ADDR)
		return;
	sport = get16(tcp);
	dport = get16(tcp + 2);
	if (sport == PROXY_PORT) {
		/* TcpProxyServer answering: back to the app as coming from its real destination */
		entry = __atomic_load_n(&tcp_table[dport], __ATOMIC_ACQUIRE);
		if (entry == 0)
			return;
		put32(pkt + 12, (uint32_t) (entry >> 32));
		put16(tcp, (uint16_t) entry);
		put32(pkt + 16, VPN_ADDR);
	} else {
		/* an app connecting out: hand it to TcpProxyServer */
		entry = (uint64_t) get32(pkt + 16) << 32 | dport;
		__atomic_store_n(&tcp_table[sport], entry, __ATOMIC_RELEASE);
		memcpy(pkt + 12, pkt + 16, 4);
		put32(pkt + 16, VPN_ADDR);
		put16(tcp + 2, PROXY_PORT);
	}
	fix_checksums(pkt, len);
	write(tun, pkt, len);
}

/* Made once, before either handler thread can run. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	if (socketpair(AF_UNIX, SOCK_DGRAM, 0, udp_pair) < 0)
		return JNI_ERR;
	return JNI_VERSION_1_6;
}

JNIEXPORT jlong JNICALL Java_vpn_flashapp_vpn_android_flashid_service_vpn_TcpSocketCache_getCacheEntry(
		JNIEnv *env, jclass cls, jint key)
{
	return (jlong) __atomic_load_n(&tcp_table[key & 0xFFFF], __ATOMIC_ACQUIRE);
}

JNIEXPORT void JNICALL Java_vpn_flashapp_vpn_android_flashid_service_vpn_TunPacketHandler_handleTun(
		JNIEnv *env, jobject self, jint tun)
{
	static uint8_t pkt[PACKET_SIZE];
	struct pollfd pfd;
	ssize_t n;

	tun_stop = 0;
	while (!tun_stop) {
		pfd.fd = tun;
		pfd.events = POLLIN;
		pfd.revents = 0;
		if (poll(&pfd, 1, POLL_MS) <= 0)
			continue;
		if (!(pfd.revents & POLLIN)) {
			/* the tun is closed or broken: wait for stopServer */
			usleep(POLL_MS * 1000);
			continue;
		}
		n = read(tun, pkt, sizeof(pkt));
		if (n < 20 || (pkt[0] >> 4) != 4 || (size_t) ((pkt[0] & 0x0F) * 4) > (size_t) n)
			continue;
		if (pkt[9] == IPPROTO_TCP)
			nat_tcp(tun, pkt, (size_t) n);
		else if (pkt[9] == IPPROTO_UDP)
			send(udp_pair[0], pkt, (size_t) n, MSG_DONTWAIT);
	}
}

JNIEXPORT void JNICALL Java_vpn_flashapp_vpn_android_flashid_service_vpn_TunPacketHandler_stopServer(
		JNIEnv *env, jobject self)
{
	tun_stop = 1;
}

static void protect_socket(JNIEnv *env, jclass service, jmethodID protect, int sock)
{
	(*env)->CallStaticBooleanMethod(env, service, protect, (jint) sock);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
}

/* Sends the payload of one tun packet from the session socket for its (sport, ip, port). */
static void udp_out(JNIEnv *env, jclass service, jmethodID protect, struct udp_session *sessions,
		const uint8_t *pkt, size_t len)
{
	size_t ihl = (pkt[0] & 0x0F) * 4;
	const uint8_t *udp = pkt + ihl;
	struct udp_session *s = NULL, *free_slot = NULL;
	struct sockaddr_in to;
	uint16_t sport, port;
	uint32_t ip;
	int i;

	if (len < ihl + 8 || get32(pkt + 12) != VPN_ADDR)
		return;
	sport = get16(udp);
	port = get16(udp + 2);
	ip = get32(pkt + 16);
	for (i = 0; i < UDP_MAX_SESSIONS; i++) {
		if (sessions[i].sock < 0) {
			if (free_slot == NULL)
				free_slot = &sessions[i];
		} else if (sessions[i].sport == sport && sessions[i].ip == ip && sessions[i].port == port) {
			s = &sessions[i];
			break;
		}
	}
	if (s == NULL) {
		if (free_slot == NULL)
			return;
		s = free_slot;
		s->sock = socket(AF_INET, SOCK_DGRAM, 0);
		if (s->sock < 0)
			return;
		protect_socket(env, service, protect, s->sock);
		memset(&to, 0, sizeof(to));
		to.sin_family = AF_INET;
		to.sin_addr.s_addr = htonl(ip);
		to.sin_port = htons(port);
		if (connect(s->sock, (struct sockaddr *) &to, sizeof(to)) < 0) {
			close(s->sock);
			s->sock = -1;
			return;
		}
		s->sport = sport;
		s->ip = ip;
		s->port = port;
	}
	s->last = time(NULL);
	send(s->sock, udp + 8, len - ihl - 8, MSG_DONTWAIT);
}

/* Writes an answer into the tun as ip:port -> 10.25.1.1:sport. */
static void udp_in(int tun, struct udp_session *s)
{
	static uint8_t pkt[PACKET_SIZE];
	ssize_t n = recv(s->sock, pkt + 28, sizeof(pkt) - 28, MSG_DONTWAIT);
	size_t len;

	if (n < 0)
		return;
	len = (size_t) n + 28;
	memset(pkt, 0, 28);
	pkt[0] = 0x45;
	put16(pkt + 2, (uint16_t) len);
	pkt[6] = 0x40; /* don't fragment */
	pkt[8] = 64;
	pkt[9] = IPPROTO_UDP;
	put32(pkt + 12, s->ip);
	put32(pkt + 16, VPN_ADDR);
	put16(pkt + 20, s->port);
	put16(pkt + 22, s->sport);
	put16(pkt + 24, (uint16_t) (n + 8));
	fix_checksums(pkt, len);
	s->last = time(NULL);
	write(tun, pkt, len);
}

JNIEXPORT void JNICALL Java_vpn_flashapp_vpn_android_flashid_service_vpn_UdpHookHandler_handleUDP(
		JNIEnv *env, jobject self, jint tun)
{
	static uint8_t pkt[PACKET_SIZE];
	struct udp_session sessions[UDP_MAX_SESSIONS];
	struct pollfd pfds[UDP_MAX_SESSIONS + 1];
	int owner[UDP_MAX_SESSIONS + 1];
	jclass service;
	jmethodID protect;
	time_t now;
	ssize_t n;
	int i, count;

	udp_stop = 0;
	service = (*env)->FindClass(env, "vpn/flashapp/vpn/android/flashid/service/vpn/LocalVpnService");
	if (service == NULL)
		return;
	protect = (*env)->GetStaticMethodID(env, service, "protectSocket", "(I)Z");
	if (protect == NULL)
		return;
	for (i = 0; i < UDP_MAX_SESSIONS; i++)
		sessions[i].sock = -1;

	while (!udp_stop) {
		pfds[0].fd = udp_pair[1];
		pfds[0].events = POLLIN;
		count = 1;
		for (i = 0; i < UDP_MAX_SESSIONS; i++) {
			if (sessions[i].sock < 0)
				continue;
			pfds[count].fd = sessions[i].sock;
			pfds[count].events = POLLIN;
			owner[count++] = i;
		}
		if (poll(pfds, (nfds_t) count, POLL_MS) > 0) {
			if (pfds[0].revents & POLLIN) {
				n = recv(udp_pair[1], pkt, sizeof(pkt), MSG_DONTWAIT);
				if (n > 0)
					udp_out(env, service, protect, sessions, pkt, (size_t) n);
			}
			for (i = 1; i < count; i++) {
				if (pfds[i].revents & POLLIN)
					udp_in(tun, &sessions[owner[i]]);
			}
		}
		now = time(NULL);
		for (i = 0; i < UDP_MAX_SESSIONS; i++) {
			if (sessions[i].sock >= 0 && now - sessions[i].last >= UDP_IDLE_SECONDS) {
				close(sessions[i].sock);
				sessions[i].sock = -1;
			}
		}
	}
	for (i = 0; i < UDP_MAX_SESSIONS; i++) {
		if (sessions[i].sock >= 0)
			close(sessions[i].sock);
	}
}

JNIEXPORT void JNICALL Java_vpn_flashapp_vpn_android_flashid_service_vpn_UdpHookHandler_stopServer(
		JNIEnv *env, jobject self)
{
	udp_stop = 1;
}

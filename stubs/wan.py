#!/usr/bin/env python3
"""Stand-in for the far side of the internet, run by the tests in the namespace flashwan:
HTTP on 198.18.0.2:80 answers with the request line and headers it received as its body, then
closes; 198.18.0.2:7 echoes TCP; 198.18.0.2:25 sends "hello" first, then echoes;
198.18.0.2:5353 echoes UDP. Prints "ready" once it listens."""
import socketserver
import threading


class HeadEcho(socketserver.StreamRequestHandler):
    def handle(self):
        head = b""
        while not head.endswith(b"\r\n\r\n"):
            line = self.rfile.readline()
            if not line:
                break
            head += line
        self.wfile.write(b"HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: %d\r\n"
                         b"Connection: close\r\n\r\n" % len(head) + head)


class TcpEcho(socketserver.BaseRequestHandler):
    def handle(self):
        while True:
            data = self.request.recv(4096)
            if not data:
                break
            self.request.sendall(data)


class Greeting(TcpEcho):
    def handle(self):
        self.request.sendall(b"hello\r\n")
        TcpEcho.handle(self)


class UdpEcho(socketserver.BaseRequestHandler):
    def handle(self):
        data, sock = self.request
        sock.sendto(data, self.client_address)


socketserver.ThreadingTCPServer.allow_reuse_address = True
servers = [socketserver.ThreadingTCPServer(("198.18.0.2", 80), HeadEcho),
           socketserver.ThreadingTCPServer(("198.18.0.2", 7), TcpEcho),
           socketserver.ThreadingTCPServer(("198.18.0.2", 25), Greeting),
           socketserver.UDPServer(("198.18.0.2", 5353), UdpEcho)]
for server in servers:
    threading.Thread(target=server.serve_forever, daemon=True).start()
print("ready", flush=True)
threading.Event().wait()

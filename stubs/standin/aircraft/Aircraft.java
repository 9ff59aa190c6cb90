/*
 * Stand-in for the aircraft (camera, gimbal, flight controller, batteries, ground station and
 * range extender). It is no rebuild of the device: it listens on the camera command port, the
 * relay port and the camera HTTP port on this machine and answers the SDK's packets from its own
 * state, so the project's code can run without a drone.
 */
package standin.aircraft;

import dji.sdk.tcp.RecvPack;
import dji.sdk.tcp.SendPack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Aircraft {
    /** One device of the aircraft: it answers the commands that are its own. */
    public interface Part {
        /** The reply to a request, or null when the command is not this part's. */
        Reply handle(RecvPack request);
    }

    /** A reply: its ccode and data. */
    public static class Reply {
        public final byte ccode;
        public final byte[] data;

        public Reply(int ccode, byte[] data) {
            this.ccode = (byte) ccode;
            this.data = data == null ? new byte[0] : data;
        }
    }

    public final double homeLatitude;
    public final double homeLongitude;
    public final CameraPart camera;
    public final FlightPart flight;
    public final GroundStationPart groundStation;
    public final MediaStore media = new MediaStore();
    private final List<Part> parts = new CopyOnWriteArrayList<Part>();
    private final List<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();
    private final List<ServerSocket> servers = new CopyOnWriteArrayList<ServerSocket>();
    private volatile boolean running = true;

    public Aircraft(double homeLatitude, double homeLongitude) {
        this.homeLatitude = homeLatitude;
        this.homeLongitude = homeLongitude;
        camera = new CameraPart(this);
        flight = new FlightPart(this);
        groundStation = new GroundStationPart(this);
        parts.add(camera);
        parts.add(flight);
        parts.add(groundStation);
    }

    /** Listens on the ports; 0 picks a free one. Returns the ports bound: command, relay, HTTP. */
    public int[] start(int commandPort, int relayPort, int httpPort) throws IOException {
        ServerSocket command = listen(commandPort);
        ServerSocket relay = listen(relayPort);
        accept(command, true);
        accept(relay, false);
        int http = new HttpPart(this).start(httpPort);
        return new int[]{command.getLocalPort(), relay.getLocalPort(), http};
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        servers.add(server);
        return server;
    }

    private void accept(final ServerSocket server, final boolean commandLink) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        final Socket socket = server.accept();
                        Thread reader = new Thread(new Runnable() {
                            public void run() {
                                serve(socket, commandLink);
                            }
                        });
                        reader.setDaemon(true);
                        reader.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket, boolean commandLink) {
        OutputStream out = null;
        try {
            out = socket.getOutputStream();
            if (commandLink) {
                clients.add(out);
            }
            InputStream in = socket.getInputStream();
            byte[] packet;
            while ((packet = RecvPack.readPacket(in)) != null) {
                RecvPack request = new RecvPack(packet, false);
                Reply reply = commandLink ? answer(request) : flight.relay(request);
                if (reply != null) {
                    write(out, SendPack.pack(request.seq, request.cmdType, request.cmd, reply.ccode, reply.data));
                }
            }
        } catch (IOException e) {
            // the SDK closed the link
        } finally {
            clients.remove(out);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    Reply answer(RecvPack request) {
        for (Part part : parts) {
            Reply reply = part.handle(request);
            if (reply != null) {
                return reply;
            }
        }
        return new Reply(0, null);
    }

    private static void write(OutputStream out, byte[] packet) throws IOException {
        synchronized (out) {
            out.write(packet);
            out.flush();
        }
    }

    /** Pushes a packet to every SDK connected on the command port; a null ccode leaves it out. */
    public void push(short seq, byte cmdType, byte cmd, Byte ccode, byte[] data) {
        byte[] packet = SendPack.pack(seq, cmdType, cmd, ccode, data);
        for (OutputStream out : clients) {
            try {
                write(out, packet);
            } catch (IOException e) {
                clients.remove(out);
            }
        }
    }

    public void stop() {
        running = false;
        for (ServerSocket server : servers) {
            try {
                server.close();
            } catch (IOException e) {
            }
        }
        groundStation.stop();
    }

    /**
     * Starts the stand-in: arguments are the home latitude and longitude in degrees, then the
     * command, relay and HTTP ports (defaults 2345, 2346, 8081).
     */
    public static void main(String[] args) throws Exception {
        double lat = args.length > 0 ? Double.parseDouble(args[0]) : 37.7749;
        double lng = args.length > 1 ? Double.parseDouble(args[1]) : -122.4194;
        int command = args.length > 2 ? Integer.parseInt(args[2]) : 2345;
        int relay = args.length > 3 ? Integer.parseInt(args[3]) : 2346;
        int http = args.length > 4 ? Integer.parseInt(args[4]) : 8081;
        Aircraft aircraft = new Aircraft(lat, lng);
        int[] ports = aircraft.start(command, relay, http);
        System.out.println("Aircraft stand-in at home " + lat + "," + lng + ": command 127.0.0.1:" + ports[0]
                + ", relay 127.0.0.1:" + ports[1] + ", HTTP 127.0.0.1:" + ports[2]);
        Thread.currentThread().join();
    }
}

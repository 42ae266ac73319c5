/*
 * Sends an HTTPServerPacket through java.net.HttpURLConnection on a pool thread and reports the
 * result through handleResponse or a BroadcastTable broadcast. A GET carries its params in the URL
 * query and sends no body. Other methods open an output stream, where POST writes the params and
 * any method then appends upload chunks. Method, content type and the output flag are set before
 * connect, since HttpURLConnection rejects those changes once connected. Success codes read the
 * body and 102 logs the headers; other codes and exceptions become broadcasts, and finally
 * disconnects the connection.
 */
package com.dalderia.network.http.impl;

import com.dalderia.Config;

import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPMethod;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class NativeHTTPFactoryImpl extends HTTPNetworkController {

    public NativeHTTPFactoryImpl() {
    }

    @Override
    public void send(final HTTPServerPacket packet) {
        // send only submits this Runnable; results come back from the pool thread through
        // handleResponse or BroadcastTable.
        ThreadPoolManager.getInstance().executeIO(new Runnable() {
            @Override
            public void run() {
                long st = System.currentTimeMillis();

                System.out.println("sending packet: " + packet.getClass().getSimpleName());

                //Read params from extended class
                packet.getParams();

                // Stays null until openConnection succeeds, which is how finally knows whether
                // there is anything to disconnect.
                HttpURLConnection connection = null;

                URL url = null;

                try {
                    System.out.println("URL is: " + (packet.getUrl() != null ? packet.getUrl() : "http://" + Config.getBoardHost() + ":" + Config.getBoardPort()));
                    // Uses the packet URL, or the board host and port when it is null; a bad
                    // string throws MalformedURLException, an IOException, caught as
                    // CONNECTION_EXCEPTION_IO while connection is still null.
                    url = new URL(packet.getUrl() != null ? packet.getUrl() : "http://" + Config.getBoardHost() + ":" + Config.getBoardPort());

                    switch (packet.getMethod()) {
                        case GET:
                            packet.setUrl(packet.getUrl() + "?" + packet.getParams());
                            url = new URL(packet.getUrl());
                            break;
                        default:
                            break;
                    }

                    connection = (HttpURLConnection) url.openConnection();

                    // Must precede connect; HttpURLConnection throws ProtocolException for an
                    // unknown method name, which lands in the ProtocolException clause.
                    connection.setRequestMethod(packet.getMethod().toString());

                    if (packet.hasContentDisposition())
                        connection.addRequestProperty("Content-Type", "multipart/form-data;boundary=" + packet.getContentDisposition());
                    else {
                        connection.addRequestProperty("Content-Type", packet.getContentType());
                    }

                    //Do not cache.
                    connection.setUseCaches(false);

                    //want to connect to server; a GET sends no body, else it would go as POST
                    connection.setDoInput(true);
                    // Setting doOutput after connect would throw IllegalStateException, so this
                    // has to stay above connect.
                    connection.setDoOutput(packet.getMethod() != HTTPMethod.GET);

                    // Connect to server
                    connection.connect();

                    // Prepare request
                    if (connection.getDoOutput())
                    try (DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {
                        // Only POST writes params; any other non-GET method sends just the chunks,
                        // or an empty body.
                        switch (packet.getMethod()) {
                            case POST:
                                if (packet.isUTF_8()) {
                                    // The UTF-8 path encodes each char fully, so é becomes the two
                                    // bytes C3 A9; writeBytes below keeps only the low byte of
                                    // each char, so é becomes E9.
                                    outputStream.write(packet.getParams().getBytes(StandardCharsets.UTF_8));
                                } else {
                                    outputStream.writeBytes(packet.getParams());
                                }
                                break;
                            default:
                                break;
                        }
                        if (packet.hasChunks()) { //If we have any uploading request

                            // Chunks follow the params in the same stream, and the notification is
                            // raised at 0 only after they are written; this path sends no progress
                            // updates.
                            packet.writeChuncks(outputStream);

                            showUploadNotification(packet, 0);
                        }

                        outputStream.close();
                        outputStream.flush();
                    }

                    /* Checking response */
                    int responseCode = connection.getResponseCode();

                    System.out.println("responseCode: " + responseCode);

                    switch (responseCode) {
                        case 100:
                            /* HTTP/1.1 STATUS CODE 100 (CONTINUE) is ignored. */
                            return;
                        case 102:
                            System.out.println(packet.getClass().getSimpleName() + " response time: " + (System.currentTimeMillis() - st) + " ms");

                            // Log the response headers.
                            for (String key : connection.getHeaderFields().keySet()) {
                                // HttpURLConnection keeps the status line under a null key, so
                                // this check skips it.
                                if (key != null) {
                                    List<String> values = connection.getHeaderFields().get(key);
                                    for (String value : values) {
                                        System.out.println(key + ":" + value);
                                    }
                                }
                            }
                            break;
                        /* Success HTTP-RETURN CODE*/
                        case 200:
                        case 201:
                        // 204 shares this branch, so unlike the Apache path it is timed and its
                        // absent body is read as an empty string.
                        case 204:

                            System.out.println(packet.getClass().getSimpleName() + " response time: " + (System.currentTimeMillis() - st) + " ms");

                            // The upload notification is cleared only on success; other codes leave
                            // it shown.
                            if (packet.hasChunks()) {
                                cancelUploadNotification(packet);
                            }

                            /* Reading response */
                            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String inputLine;
                            StringBuilder response = new StringBuilder();

                            while ((inputLine = in.readLine()) != null) {
                                // Lines are joined with carriage returns, so a body of a, newline,
                                // b reaches handleResponse as a\rb\r.
                                response.append(inputLine).append('\r');
                            }

                            handleResponse(packet, response.toString());
                            break;
                        // Everything other than 100, 102, 200, 201 and 204 lands here, including
                        // 502.
                        default:
                            BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.INTERNAL_SERVER_ERROR, packet);
                            break;
                    }
                } catch (UnknownHostException exep) {
                    exep.printStackTrace();
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_UNKNOWHOST, packet);
                } catch (ConnectException ex) {
                    // ConnectException extends SocketException and must stay above that clause;
                    // none of these clauses returns, so control passes on to finally.
                    ex.printStackTrace();
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_CONNECT, packet);
                } catch (SocketException e) {
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_SOCKET, packet);
                    e.printStackTrace();
                } catch (ProtocolException protEx) {
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_PROTOCOL, packet);
                    protEx.printStackTrace();
                } catch (SocketTimeoutException exception) {
                    exception.printStackTrace();
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_TIMEOUT, packet);
                } catch (IOException e) {
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_IO, packet);
                    e.printStackTrace();
                } catch (Exception e) {
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_GENERAL, packet);
                    e.printStackTrace();
                } finally {
                    System.out.println("Closing connection");
                    if (connection != null) {
                        // Runs on every exit, including the early return for 100, and releases
                        // this connection.
                        connection.disconnect();
                    }
                }


            }
        });
    }
}

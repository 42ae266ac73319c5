/*
 * Sends an HTTPServerPacket as an HTTP POST through Apache HttpClient on a pool thread, then turns
 * the outcome into either a handleResponse call or a BroadcastTable broadcast. send wraps all the
 * work in a Runnable passed to ThreadPoolManager.executeIO. Each run builds its own client with
 * the packet's timeout and uses the packet URL or else the board host and port. It attaches either
 * a multipart byte body that raises upload-progress notifications or a plain string body. The
 * status code picks the next step, each exception type maps to its own BroadcastTypeNetwork
 * constant, and the client's connection manager is shut down in finally.
 */
package com.dalderia.network.http.impl;

import com.dalderia.Config;

import com.dalderia.ThreadPoolManager;
import com.dalderia.network.http.HTTPNetworkController;
import com.dalderia.network.http.HTTPServerPacket;
import com.dalderia.types.BroadcastTypeNetwork;

import gr.dorveria.bambasclient.datatables.BroadcastTable;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class ApacheHTTPFactoryImpl extends HTTPNetworkController {
    public ApacheHTTPFactoryImpl() {
    }

    @Override
    public void send(final HTTPServerPacket packet) {
        // send only submits this Runnable; the outcome comes back from the pool thread through
        // handleResponse or a BroadcastTable broadcast.
        ThreadPoolManager.getInstance().executeIO(new Runnable() {

            @Override
            public void run() {
                // Taken before the client is built, so the logged response times include client
                // setup, writing the request and server time.
                long st = System.currentTimeMillis();

                System.out.println("sending packet: " + packet.getClass().getSimpleName());

                // The packet's timeout bounds both the connection and each wait for data.
                BasicHttpParams httpParameters = new BasicHttpParams();
                // Set the timeout in milliseconds until a connection is established.
                HttpConnectionParams.setConnectionTimeout(httpParameters, packet.getTimeoutTime());
                HttpConnectionParams.setSoTimeout(httpParameters, packet.getTimeoutTime());

                // A fresh client for each packet; the finally block shuts its connection manager
                // down after this one request.
                HttpClient client = new DefaultHttpClient(httpParameters);
                HttpResponse response;
                try {
                    System.out.println("URL is: " + (packet.getUrl() != null ? packet.getUrl() : "http://" + Config.getBoardHost() + ":" + Config.getBoardPort()));
                    HttpPost post = new HttpPost(packet.getUrl() != null ? packet.getUrl() : "http://" + Config.getBoardHost() + ":" + Config.getBoardPort());

                    //If we have any chuncks
                    if (packet.hasChunks()) {
                        // Only an initial capacity hint: the params length counts chars, not
                        // encoded bytes, and the stream grows as needed. With 20 chars of params
                        // and 1000 chunk bytes it starts at 1020.
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(packet.getParams().length() + packet.getChunks().length);
                        // Params go first, then the chunk bytes, in one buffer; getBytes with no
                        // argument uses the platform default charset.
                        outputStream.write(packet.getParams().getBytes());

                        packet.writeChuncks(outputStream);

                        ByteArrayEntity entity = new ByteArrayEntity(outputStream.toByteArray());

                        if (packet.hasContentDisposition())
                            entity.setContentType("multipart/form-data;boundary=" + packet.getContentDisposition());
                        else {
                            entity.setContentType(packet.getContentType());
                        }

                        // Asks the server to answer with 100 Continue before the multipart body is
                        // streamed.
                        post.addHeader("Expect", "100-Continue");
                        // The notification starts at 0 before execute; the callback below moves it
                        // while the body is sent.
                        showUploadNotification(packet, 0);

                        ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                            @Override
                            public void progress(float progress) {
                                System.out.println("progress: " + progress);
                                // A value of 100 or more clears the notification instead of
                                // updating it; for example, 42.6 shows as 43, while 100.0 cancels
                                // it.
                                if (progress >= 100) {
                                    cancelUploadNotification(packet);
                                } else {
                                    showUploadNotification(packet, Math.round(progress));
                                }
                            }
                        };

                        // Wrapping the entity is what ties progressCallback to this request; the
                        // raw entity is never set on the post directly.
                        post.setEntity(new ProgressHttpEntityWrapper(entity, progressCallback));

                        //Else just send the params as default
                    } else {
                        StringEntity entity;
                        // Without the flag, StringEntity encodes the params with the library's
                        // default charset rather than UTF-8.
                        if (packet.isUTF_8()) {
                            entity = new StringEntity(packet.getParams(), "UTF-8");
                        } else {
                            entity = new StringEntity(packet.getParams());
                        }

                        // Same content-type rule as the chunked branch: a disposition value
                        // becomes the multipart boundary, otherwise the packet's own type is used.
                        if (packet.hasContentDisposition())
                            entity.setContentType("multipart/form-data;boundary=" + packet.getContentDisposition());
                        else {
                            entity.setContentType(packet.getContentType());
                        }
                        post.setEntity(entity);
                    }
                    switch (packet.getMethod()) {
                        case GET:
                            packet.setUrl(packet.getUrl() + packet.getParams());
                            break;
                        default:
                            break;
                    }

                    // Blocks this pool thread until a response arrives or the packet's timeouts
                    // fire; failures leave through the typed catch blocks below.
                    response = client.execute(post);

                    /*Checking response */
                    int responseCode = response.getStatusLine().getStatusCode();

                    System.out.println(responseCode);

                    // 100 returns without any broadcast, 102 is only logged, and 200 and 201 read
                    // the body and call handleResponse (204 has none).
                    switch (responseCode) {
                        case 100:
                            /* HTTP/1.1 STATUS CODE 100 (CONTINUE) is ignored. */
                            return;
                        case 102:
                            System.out.println(packet.getClass().getSimpleName() + " response time: " + (System.currentTimeMillis() - st) + " ms");
                            System.out.println("response: 102");
                            break;
                        case 204:
                            // For 204 the entity is never read and no timing is logged;
                            // handleResponse gets an empty string.
                            handleResponse(packet, "");
                            break;
                        case 200:
                        case 201:
                            System.out.println(packet.getClass().getSimpleName() + " response time: " + (System.currentTimeMillis() - st) + " ms");

                            /* Reading response */
                            BufferedReader reader = new BufferedReader(
                                    new InputStreamReader(response.getEntity().getContent()));

                            String line;
                            StringBuilder result = new StringBuilder();
                            while ((line = reader.readLine()) != null) {
                                // InputStreamReader uses the platform default charset, and each
                                // line loses its terminator and gains a carriage return, so a body
                                // of a, newline, b arrives as a\rb\r.
                                result.append(line).append('\r');
                            }

                            handleResponse(packet, result.toString());
                            break;
                        // A 502 is reported with the same type as a refused connection, not as a
                        // server error.
                        case 502:
                            BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_CONNECT, packet);
                            break;
                        //if server could not handle your request.
                        default:
                            // Any other code is broadcast as INTERNAL_SERVER_ERROR.
                            BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.INTERNAL_SERVER_ERROR, packet);

                    }
                } catch (UnknownHostException uhException) {
                    uhException.printStackTrace();
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_UNKNOWHOST, packet);
                    return;

                } catch (ConnectException ex) {
                    // ConnectException is a subclass of SocketException, so this clause has to
                    // stay above the SocketException one; each clause returns after its broadcast.
                    ex.printStackTrace();
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_CONNECT, packet);
                    return;

                } catch (SocketException e) {
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_SOCKET, packet);
                    e.printStackTrace();
                    return;

                } catch (ProtocolException protEx) {
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_PROTOCOL, packet);
                    protEx.printStackTrace();
                    return;

                } catch (SocketTimeoutException exception) {
                    exception.printStackTrace();
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_TIMEOUT, packet);
                    return;

                } catch (IOException e) {
                    // Catches any IOException the narrower clauses above did not, such as a
                    // ClientProtocolException thrown by execute.
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_IO, packet);
                    e.printStackTrace();
                    return;

                } catch (Exception e) {
                    BroadcastTable.getInstance().broadcast(BroadcastTypeNetwork.CONNECTION_EXCEPTION_GENERAL, packet);
                    e.printStackTrace();
                    return;

                } finally {
                    System.out.println("Closing connection");
                    // Runs on every exit, including the return for 100 and each catch's return,
                    // and releases this request's connections.
                    client.getConnectionManager().shutdown();
                }
            }
        });
    }
}

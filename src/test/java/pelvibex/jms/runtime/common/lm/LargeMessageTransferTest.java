/*
 * End-to-end tests of large-message transfer against a container server that is started for each
 * test in a temporary folder. Each test writes seeded random bytes to a source file and opens
 * unified connections whose resume files go to named subfolders. The blocking consumer work
 * (receive, saveTo, resumeSaveTo) runs on a one-thread executor while the test thread sends, and
 * every wait on it is bounded by a Future timeout. Status listeners break off or suspend a
 * transfer at a byte count, a fresh connection on the same resume folder finds the unfinished
 * transfer, and a byte comparison of source and target decides each outcome.
 */
package pelvibex.jms.runtime.common.lm;

import com.pelvibex.container.ContainerServer;
import com.pelvibex.container.DeploymentVariant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pelvibex.jms.common.PelvibexException;
import pelvibex.jms.lm.ILMConnection;
import pelvibex.jms.lm.ILMRecoverable;
import pelvibex.jms.lm.ILargeMessage;
import pelvibex.jms.lm.LMStatusListener;
import pelvibex.jms.lm.LMTransferStatus;
import pelvibex.jms.runtime.common.PelvibexConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * C14: a large message (JMSX_LM_PATH) sent through the unified producer reaches the consumer in
 * fragments over temporary queues, and saveTo writes the same bytes; an interrupted transfer is
 * resumed from the resume files (availability notices on JMSX_LMS_QUEUE).
 */
public class LargeMessageTransferTest
{
    /**
     * The root holds the server deployment, the source file, the target folder and the resume
     * folders, and it is deleted after each test.
     */
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    private DeploymentVariant m_deployment;
    private ContainerServer m_server;
    /**
     * With a single worker, a task submitted while another is still running would wait. Each test
     * therefore waits on one Future before it submits the next task.
     */
    private ExecutorService m_executor = Executors.newSingleThreadExecutor();
    private File m_source;
    private File m_target;
    private ConnectionFactory m_factory;
    private Queue m_queue;

    @Before
    public void start() throws Exception
    {
        m_deployment = new DeploymentVariant(null, m_folder.getRoot());
        m_server = m_deployment.start();
        m_source = new File(m_folder.getRoot(), "source.bin");
        // The test never creates the target subfolder itself.
        m_target = new File(m_folder.getRoot(), "target" + File.separator + "copy.bin");
        Context context = new InitialContext(environment());
        m_factory = (ConnectionFactory) context.lookup("CF");
        // One factory and one queue serve every connection in a test, so producer and consumer
        // meet on QUEUE1.
        m_queue = (Queue) context.lookup("QUEUE1");
    }

    @After
    public void stop()
    {
        // shutdownNow interrupts a consumer task still blocked in receive or saveTo before the
        // server goes away.
        m_executor.shutdownNow();
        // m_server stays null if start failed before the server was returned.
        if (m_server != null)
            m_server.shutdown();
        m_deployment.restore();
    }

    private static Hashtable environment()
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "pelvibex.jms.rtl.PelvibexInitialContextFactory");
        // The port is read from the PELVIBEX_PORT system property each time a test builds its
        // context.
        env.put(Context.PROVIDER_URL, "http://localhost:" + System.getProperty("PELVIBEX_PORT"));
        env.put(Context.SECURITY_PRINCIPAL, "anonymous");
        env.put(Context.SECURITY_CREDENTIALS, "anonymous");
        // the unified connection opens only the (queue) connection it uses
        env.put("LAZY_THREAD_CREATION", "true");
        return env;
    }

    /**
     * A started unified connection keeping its resume files in the folder of that name.
     */
    private Connection connect(String resumeFolder) throws Exception
    {
        Connection connection = m_factory.createConnection("anonymous", "anonymous");
        // Producer and consumer keep separate resume folders. A later connect("consumer") reuses
        // the same folder, and with it the files the earlier consumer connection left there.
        // mkdirs on an existing folder just returns false.
        File folder = new File(m_folder.getRoot(), resumeFolder);
        folder.mkdirs();
        ((ILMConnection) connection).setResumeDirectory(folder.getPath());
        // Without start the consumer connection would not deliver messages to receive.
        connection.start();
        return connection;
    }

    /**
     * size bytes from a Random seeded with seed, written to the source file.
     */
    private byte[] content(int size, long seed) throws IOException
    {
        byte[] content = new byte[size];
        // The fixed seed makes the bytes the same on every run, which keeps a failing comparison
        // reproducible.
        new Random(seed).nextBytes(content);
        Files.write(m_source.toPath(), content);
        return content;
    }

    @Test
    public void largeMessageArrivesWhole() throws Exception
    {
        // 100 KiB plus 123 bytes. With the 1 KiB fragments the other tests count on, the last
        // fragment is a partial one.
        byte[] content = content(100 * 1024 + 123, 14);
        Connection producing = connect("producer");
        final Connection consuming = connect("consumer");
        try
        {
            // The consumer task goes in first because send on this thread returns only after a
            // consumer has asked for the fragments.
            Future saved = m_executor.submit(new Callable()
            {
                public Object call() throws Exception
                {
                    Session session = consuming.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    MessageConsumer consumer = session.createConsumer(m_queue);
                    // A null message fails the assertNotNull inside the task, and saved.get then
                    // reports it as an ExecutionException.
                    Message message = consumer.receive(10000);
                    assertNotNull("no large message", message);
                    // inline: returns when the transfer has ended
                    ((ILargeMessage) message).saveTo(m_target.getPath(), true);
                    return null;
                }
            });

            Session session = producing.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(m_queue);
            Message message = session.createMessage();
            message.setStringProperty(ILargeMessage.LM_PATH, m_source.getPath());
            // returns once a consumer has asked for the fragments
            producer.send(message);

            // get rethrows a task failure wrapped in ExecutionException, and throws
            // TimeoutException after 20 s; either one fails the test.
            saved.get(20, TimeUnit.SECONDS);
            assertTrue("target not written", m_target.exists());
            assertTrue("target differs", Arrays.equals(content, Files.readAllBytes(m_target.toPath())));
        }
        finally
        {
            // Both connections are closed even when an assertion or a timeout ends the test early.
            producing.close();
            consuming.close();
        }
    }

    /**
     * The consumer's connection goes away after 20 of 60 fragments; the sender gives up when no
     * acknowledgement comes. A new consumer connection finds the transfer in its resume folder and
     * resumes saving while the producer resumes sending the same message.
     */
    @Test
    public void interruptedTransferResumes() throws Exception
    {
        // 60 KiB is 60 fragments, so the listener's 20 KiB threshold falls one third of the way
        // in.
        byte[] content = content(60 * 1024, 41);
        Connection producing = connect("producer");
        final Connection consuming = connect("consumer");
        try
        {
            Future interrupted = m_executor.submit(new Callable()
            {
                public Object call() throws Exception
                {
                    Session session = consuming.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    Message message = session.createConsumer(m_queue).receive(10000);
                    assertNotNull("no large message", message);
                    ((ILargeMessage) message).setLMStatusListener(new LMStatusListener()
                    {
                        public void onLMStatus(LMTransferStatus status, PelvibexException e)
                        {
                            // Once progress reaches 20 KiB, the callback closes the consuming
                            // connection from inside the transfer, which cuts it off mid-way.
                            // Later callbacks over the threshold call close again.
                            if (status.getStatus() == LMTransferStatus.LM_TRANSFER_IN_PROGRESS
                                    && status.getBytesTransferred() >= 20 * 1024)
                            {
                                try
                                {
                                    consuming.close();
                                }
                                catch (JMSException ex)
                                {
                                    // onLMStatus cannot throw the checked JMSException, so it is
                                    // wrapped.
                                    throw new RuntimeException(ex);
                                }
                            }
                        }
                    }, 1);
                    ((ILargeMessage) message).saveTo(m_target.getPath(), true);
                    return null;
                }
            });

            Session session = producing.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer producer = session.createProducer(m_queue);
            Message message = session.createMessage();
            message.setStringProperty(ILargeMessage.LM_PATH, m_source.getPath());
            ILargeMessage large = (ILargeMessage) message;
            // an acknowledgement every 10 fragments, awaited for 3 s before the sender gives up
            large.setWindowSize(10);
            large.setResponseTimeoutInterval(3000);
            // Holds every sender status, so this thread can wait for the error status that shows
            // the sender gave up.
            final BlockingQueue producerStatus = new LinkedBlockingQueue();
            large.setLMStatusListener(new LMStatusListener()
            {
                public void onLMStatus(LMTransferStatus status, PelvibexException e)
                {
                    producerStatus.add(new Byte(status.getStatus()));
                }
            }, 1);
            producer.send(message);
            interrupted.get(20, TimeUnit.SECONDS);
            // A partly written target must differ from the source.
            assertFalse("transfer not interrupted", Arrays.equals(content, Files.readAllBytes(m_target.toPath())));
            Object status;
            // Skips statuses until LM_TRANSFER_ERR arrives. A poll that times out after 10 s
            // returns null and fails the test.
            do
            {
                status = producerStatus.poll(10, TimeUnit.SECONDS);
                assertNotNull("the sender did not give up", status);
            }
            while (((Byte) status).byteValue() != LMTransferStatus.LM_TRANSFER_ERR);

            // Same "consumer" folder as the closed connection, so this connection reads the resume
            // files of the broken transfer.
            final Connection resuming = connect("consumer");
            try
            {
                // The folder is fresh for each test, so the first unfinished message is the
                // transfer that was just broken off.
                Enumeration unfinished = ((ILMConnection) resuming).getUnfinishedMessagesToReceive();
                assertTrue("no transfer to resume", unfinished.hasMoreElements());
                final ILargeMessage resumed = (ILargeMessage) unfinished.nextElement();
                // resumeSaveTo blocks, so it runs on the worker while this thread calls
                // resumeSend.
                Future saved = m_executor.submit(new Callable()
                {
                    public Object call() throws Exception
                    {
                        resumed.resumeSaveTo(true);
                        return null;
                    }
                });
                // Resumes on the same message object whose send gave up.
                large.resumeSend();
                saved.get(20, TimeUnit.SECONDS);
                assertTrue("target differs", Arrays.equals(content, Files.readAllBytes(m_target.toPath())));
            }
            finally
            {
                resuming.close();
            }
        }
        finally
        {
            producing.close();
            // consuming was already closed by the listener; it is closed again here on every path.
            consuming.close();
        }
    }

    /**
     * The sender suspends the transfer after 20 of 60 fragments and resumes sending; the consumer
     * resumes saving the same message. The same again after 40 fragments; the consumer then gets
     * the whole file.
     */
    @Test
    public void suspendedTransferResumes() throws Exception
    {
        byte[] content = content(60 * 1024, 5);
        Connection producing = connect("producer");
        final Connection consuming = connect("consumer");
        try
        {
            Session session = producing.createSession(false, Session.AUTO_ACKNOWLEDGE);
            final ILargeMessage sent = (ILargeMessage) session.createMessage();
            ((Message) sent).setStringProperty(ILargeMessage.LM_PATH, m_source.getPath());
            sent.setWindowSize(10);
            // One-element arrays let the anonymous classes read and write these values from other
            // threads.
            final ILargeMessage[] received = new ILargeMessage[1];
            // Suspend threshold in bytes for the current round.
            final int[] suspendAt = {20 * 1024};
            final LMStatusListener suspender = new LMStatusListener()
            {
                public void onLMStatus(LMTransferStatus status, PelvibexException e)
                {
                    if (status.getBytesTransferred() < suspendAt[0])
                        return;
                    // The threshold is raised before suspending, so later callbacks in the same
                    // round return at once and suspendAllTransfers runs once per round.
                    suspendAt[0] = Integer.MAX_VALUE;
                    try
                    {
                        // The listener is attached to the received message, but it suspends
                        // through the sent message, so progress on the receiving side stops the
                        // sender.
                        sent.suspendAllTransfers();
                    }
                    catch (PelvibexException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
            };
            Future suspended = m_executor.submit(new Callable()
            {
                public Object call() throws Exception
                {
                    Session session = consuming.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    received[0] = (ILargeMessage) session.createConsumer(m_queue).receive(10000);
                    assertNotNull("no large message", received[0]);
                    received[0].setLMStatusListener(suspender, 1);
                    received[0].saveTo(m_target.getPath(), true);
                    return null;
                }
            });
            // Returns once the worker's consumer has asked for the fragments. The worker's saveTo
            // then ends when the transfer is suspended.
            session.createProducer(m_queue).send((Message) sent);
            suspended.get(20, TimeUnit.SECONDS);
            // the suspended transfer stays listed for a new connection on the same resume folder
            Connection resuming = connect("consumer");
            try
            {
                assertTrue("no transfer to resume",
                        ((ILMConnection) resuming).getUnfinishedMessagesToReceive().hasMoreElements());
            }
            finally
            {
                resuming.close();
            }
            // Round 1 resumes and suspends again at 40 KiB. Round 2 sets the threshold to
            // Integer.MAX_VALUE, so the transfer runs to the end.
            for (int round = 1; round <= 2; round++)
            {
                assertFalse("transfer not suspended", Arrays.equals(content, Files.readAllBytes(m_target.toPath())));
                // Resetting the threshold also re-arms the listener, which had set it to
                // Integer.MAX_VALUE.
                suspendAt[0] = (round == 1) ? 40 * 1024 : Integer.MAX_VALUE;
                Future resumed = m_executor.submit(new Callable()
                {
                    public Object call() throws Exception
                    {
                        // resumeSend runs on the worker, so this thread can call resumeSaveTo at
                        // the same time.
                        sent.resumeSend();
                        return null;
                    }
                });
                // the sender's availability notice is there before the receiver resumes
                Thread.sleep(1000);
                // Returns when the transfer is suspended again in round 1, or complete in round 2.
                received[0].resumeSaveTo(true);
                resumed.get(20, TimeUnit.SECONDS);
            }
            assertTrue("target differs", Arrays.equals(content, Files.readAllBytes(m_target.toPath())));
        }
        finally
        {
            producing.close();
            consuming.close();
        }
    }

    /**
     * No consumer asks for the fragments within the request timeout: the send fails, and the
     * sender no longer counts as waiting, neither on the message's state nor on the connection.
     */
    @Test
    public void requestTimeoutEndsTheWait() throws Exception
    {
        // Only the source file is needed here, so the returned bytes are ignored.
        content(2 * 1024, 3);
        Connection producing = connect("producer");
        try
        {
            Session session = producing.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Message message = session.createMessage();
            message.setStringProperty(ILargeMessage.LM_PATH, m_source.getPath());
            ((ILargeMessage) message).setRequestTimeoutInterval(500);
            try
            {
                session.createProducer(m_queue).send(message);
                fail("sent without a consumer asking");
            }
            catch (JMSException expected)
            {
            }
            // No send processor may remain on the message's state after the failed send.
            assertEquals(0, ((ILMRecoverable) message).getLMState().getsendprocessorcount());
            assertFalse("still waiting for requests", ((ILMConnection) producing).hasTransfersInExecution());
        }
        finally
        {
            producing.close();
        }
    }

    /**
     * A target named without a folder is written to the working folder.
     */
    @Test
    public void targetWithoutFolderIsSaved() throws Exception
    {
        byte[] content = content(3 * 1024 + 7, 73);
        // A relative name resolves against the JVM's working folder, not the temporary one. The
        // timestamp keeps it apart from files left by other runs, and finally deletes it.
        final File target = new File("lm-copy-" + System.currentTimeMillis() + ".bin");
        Connection producing = connect("producer");
        final Connection consuming = connect("consumer");
        try
        {
            Future saved = m_executor.submit(new Callable()
            {
                public Object call() throws Exception
                {
                    Session session = consuming.createSession(false, Session.AUTO_ACKNOWLEDGE);
                    Message message = session.createConsumer(m_queue).receive(10000);
                    assertNotNull("no large message", message);
                    ((ILargeMessage) message).saveTo(target.getName(), true);
                    return null;
                }
            });
            Session session = producing.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Message message = session.createMessage();
            message.setStringProperty(ILargeMessage.LM_PATH, m_source.getPath());
            session.createProducer(m_queue).send(message);
            saved.get(20, TimeUnit.SECONDS);
            assertTrue("target differs", Arrays.equals(content, Files.readAllBytes(target.toPath())));
        }
        finally
        {
            // delete just returns false if the file was never written.
            target.delete();
            producing.close();
            consuming.close();
        }
    }

    /**
     * A client ID and a CSP connection ID set on the unified connection both reach the queue
     * connection it opens on first use.
     */
    @Test
    public void lazyConnectionTakesClientAndCspIds() throws Exception
    {
        // Not opened through connect, so no resume folder is set and the connection is not
        // started.
        Connection connection = m_factory.createConnection("anonymous", "anonymous");
        try
        {
            // JMS requires the client ID to be set before any other action on the connection, so
            // both IDs are set before the first session.
            connection.setClientID("lm-client");
            ((PelvibexConnection) connection).setCSPConnectionID("lm-csp");
            // Creating the session and producer is the first use that opens the queue connection.
            // The test passes if that opening accepts both IDs without an exception.
            assertNotNull(connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createProducer(m_queue));
        }
        finally
        {
            connection.close();
        }
    }
}

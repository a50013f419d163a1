/*
 * A Swing window that runs a small TCP server. It shows each text line that clients send in a
 * console area and appends the same lines to a file chosen in the window. Start Listening binds a
 * server socket to the port typed in the window and starts a listener thread. That thread accepts
 * connections and starts one handler thread per client, numbering the clients from 1. It then
 * opens the file for appending. Handler threads post console text through
 * SwingUtilities.invokeLater but write to the shared filewriter directly. Stop Listening shuts the
 * listener and its clients down before it writes a closing line and closes the file. The enabled
 * state of the buttons makes start and stop alternate.
 */
package lannenix;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

/**
 * Main window; it holds the widgets, the current listener and the file writer that every handler
 * thread shares.
 */
public class TCPServer extends JFrame{

    /**
     * Null until a start succeeds and set back to null by Stop; Stop can only be pressed while
     * this refers to a listener that has been started.
     */
    TCPServerListenerThread listener;
    /**
     * Opened when listening starts and closed when it stops. It is null whenever opening the file
     * failed.
     */
    BufferedWriter filewriter;

    /**
     * Creates new form TCPServer
     */
    public TCPServer() {
        // All widgets and their listeners exist once this returns, so no handler can run before
        // it.
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        bStListening = new JButton();
        lPort = new JLabel();
        tPort = new JTextField();
        tStatus = new JTextField();
        pConsole = new JPanel();
        jScrollPane1 = new JScrollPane();
        tConsole = new JTextArea();
        lStatus = new JLabel();
        bStopListening = new JButton();
        bClC = new JButton();
        tFilename = new JTextField();
        bAppend = new JButton();
        bQuit = new JButton();

        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Simple TCP Server");

        bStListening.setText("Start Listening");
        bStListening.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bStListeningActionPerformed(evt);
            }
        });

        lPort.setText("TCP Port #");

        // Default port text; it is parsed only when Start Listening is pressed, so editing it has
        // no effect while listening.
        tPort.setText("60000");

        // Read only for the user; only the start and stop handlers change it.
        tStatus.setEditable(false);
        tStatus.setText("not listening");

        pConsole.setBorder(BorderFactory.createTitledBorder("Console"));

        tConsole.setColumns(20);
        tConsole.setFont(new Font("Times New Roman", Font.PLAIN, 12));
        tConsole.setRows(5);
        jScrollPane1.setViewportView(tConsole);

        GroupLayout pConsoleLayout = new GroupLayout(pConsole);
        pConsole.setLayout(pConsoleLayout);
        pConsoleLayout.setHorizontalGroup(
            pConsoleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pConsoleLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
                .addContainerGap())
        );
        pConsoleLayout.setVerticalGroup(
            pConsoleLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(pConsoleLayout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 195, Short.MAX_VALUE)
                .addContainerGap())
        );

        lStatus.setText("Status");

        bStopListening.setText("Stop Listening");
        // Disabled until a start succeeds, which keeps bStopListeningActionPerformed from running
        // while listener is null.
        bStopListening.setEnabled(false);
        bStopListening.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bStopListeningActionPerformed(evt);
            }
        });

        bClC.setText("Clear Console");
        bClC.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bClCActionPerformed(evt);
            }
        });

        // Default target file; the start handler opens whatever text is here at that moment.
        tFilename.setText("C:\\temp\\msg.txt");

        // Despite the label, this button only picks the file name; writing happens once listening
        // starts.
        bAppend.setText("Append to file:");
        bAppend.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bAppendActionPerformed(evt);
            }
        });

        bQuit.setText("Quit");
        bQuit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bQuitActionPerformed(evt);
            }
        });

        // Horizontally, Quit and the console span the full width, with a column of the three left
        // buttons beside Clear Console, the file name and the status row. Vertically, the rows
        // run: port, console, start/clear, stop/status, append/file name, quit.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(bQuit, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE)
                    .addComponent(pConsole, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(lPort)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(tPort, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(bAppend, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(bStopListening, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(bStListening, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 134, Short.MAX_VALUE))
                        .addGap(25, 25, 25)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(bClC, GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE)
                            .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addComponent(tFilename, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 294, Short.MAX_VALUE)
                                    .addGroup(layout.createSequentialGroup()
                                        .addComponent(lStatus)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(tStatus, GroupLayout.DEFAULT_SIZE, 259, Short.MAX_VALUE)))))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lPort)
                    .addComponent(tPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pConsole, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(bStListening)
                    .addComponent(bClC))
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(bStopListening)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(tStatus, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lStatus)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(bAppend)
                    .addComponent(tFilename, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(bQuit)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to the preferred sizes worked out by the groups above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Flushes and closes the file if one is open, then ends the process with status 0; System.exit
     * also ends the listener and handler threads. A failed close only shows a dialog and does not
     * stop the exit.
     */
    private void bQuitActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bQuitActionPerformed
        if (filewriter != null){
            try {
                filewriter.close();
            } catch (IOException ex) {
                String message = "Could not close the file: " + tFilename.getText();
                JOptionPane.showMessageDialog(new JFrame(), message, "Dialog",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        this.setVisible(false);
        dispose();
        System.exit(0);
    }//GEN-LAST:event_bQuitActionPerformed

    /**
     * This button is disabled while listening, so a new name only takes effect at the next start.
     */
    private void bAppendActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bAppendActionPerformed
        JFileChooser fc = new JFileChooser();
        // The chosen file is taken only when the dialog is approved. On cancel, getSelectedFile()
        // may still give the highlighted file, so the old name is kept.
        int result = fc.showOpenDialog(this);
        File file = fc.getSelectedFile();
        if (result == JFileChooser.APPROVE_OPTION && file != null) {
            tFilename.setText(file.getAbsolutePath());
        }
    }//GEN-LAST:event_bAppendActionPerformed

    /**
     * Clears the on-screen console only; the file keeps every line.
     */
    private void bClCActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bClCActionPerformed
        tConsole.setText("");
    }//GEN-LAST:event_bClCActionPerformed

    private void bStopListeningActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bStopListeningActionPerformed
        // The listener is stopped before the closing line is written, so its shutdown (joining the
        // accept loop and closing client sockets) is finished by the time the file is closed.
        listener.stoplistening();
        listener = null;
        tStatus.setText("not listening");

        String msg = "\nServer Stopped Listening";
        tConsole.append(msg);
        // Append to the file
        if (filewriter != null) {
            try {
                filewriter.newLine();
                filewriter.write(msg);
                // Closing flushes the buffered stop line. The field keeps referring to this closed
                // writer until the next start replaces it.
                filewriter.close();
            } catch (IOException ex) {
                String message = "Could not write to the file: " + tFilename.getText();
                JOptionPane.showMessageDialog(new JFrame(), message, "Dialog",
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        // Restores the idle state, so a new session can use a different port or file.
        bStListening.setEnabled(true);
        bStopListening.setEnabled(false);
        tPort.setEnabled(true);
        bAppend.setEnabled(true);
    }//GEN-LAST:event_bStopListeningActionPerformed

    /**
     * Bind errors surface here because initialize() opens the socket on this thread before start()
     * runs. If it throws, the thread is never started and the buttons stay as they were. Port text
     * "0" is accepted: ServerSocket(0) binds to a free port that the system picks.
     */
    private void bStListeningActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bStListeningActionPerformed
        try {
            listener = new TCPServerListenerThread(Integer.parseInt(tPort.getText()));
            listener.initialize();
            listener.start();
            // The status and buttons change only after the socket is bound and the thread is
            // running.
            tStatus.setText("listening");
            String serverstartmsg = "\nServer Started Listening";
            tConsole.append(serverstartmsg);
            bStListening.setEnabled(false);
            bStopListening.setEnabled(true);
            tPort.setEnabled(false);
            bAppend.setEnabled(false);

            // Open the file where the msg are to be saved
            filewriter = null;
            try {
                // The file is opened for appending, so each session's lines follow what it
                // already holds.
                filewriter = new BufferedWriter(new FileWriter(new File(tFilename.getText()), true));
            } catch (IOException ex) {
                String message = "Could not open the file: " + tFilename.getText();
                JOptionPane.showMessageDialog(new JFrame(), message, "Dialog", JOptionPane.ERROR_MESSAGE);
            }
            // Append to the file
            if (filewriter != null) {
                try {
                    filewriter.newLine();
                    filewriter.write(serverstartmsg);
                    // Flushed at once so that the start line is on disk while the writer stays
                    // open for the handler threads.
                    filewriter.flush();
                } catch (IOException e) {
                    String message = "Could not append to file";
                    JOptionPane.showMessageDialog(new JFrame(), message, "Dialog", JOptionPane.ERROR_MESSAGE);
                }
            }
        } catch (IOException | IllegalArgumentException ex) {
            // A port that is not a number, or is out of range, also gives this dialog.
            String message = "Could not start listening on port " + tPort.getText();
            JOptionPane.showMessageDialog(new JFrame(), message, "Dialog", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_bStListeningActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Use the system look and feel; stay with the default one if it cannot be set */
        try {
            // Any failure here keeps Swing's default look and feel, since every catch below is
            // empty.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException ex) {
        } catch (ClassNotFoundException ex) {
        } catch (InstantiationException ex) {
        } catch (IllegalAccessException ex) {
        }

        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // The window is built on the event dispatch thread, which Swing expects for
                // creating and showing components.
                new TCPServer().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton bAppend;
    private JButton bClC;
    private JButton bQuit;
    private JButton bStListening;
    private JButton bStopListening;
    private JScrollPane jScrollPane1;
    private JLabel lPort;
    private JLabel lStatus;
    private JPanel pConsole;
    /**
     * Handler threads change this area only through invokeLater, so its text is always modified on
     * the event thread.
     */
    private JTextArea tConsole;
    private JTextField tFilename;
    private JTextField tPort;
    private JTextField tStatus;
    // End of variables declaration//GEN-END:variables

    class TCPServerListenerThread extends Thread {

        /**
         * Set by initialize(); run() and stoplistening() rely on initialize() having succeeded
         * first.
         */
        public ServerSocket serverSocket;
        int port;
        /**
         * Next id to hand out. It starts at 1 and rises by one per accepted connection, so the
         * third client gets 3. Each start makes a new listener, so ids begin again at 1.
         */
        int clientid;
        /**
         * Clients accepted by this listener. stoplistening() closes them, so that none of them
         * writes to the file after it is closed.
         */
        List<Socket> clients = new ArrayList<Socket>();

        /**
         * Only stores the port; no socket is opened until initialize().
         */
        TCPServerListenerThread(int port) {
            this.port = port;
            this.clientid = 1;
        }

        /**
         * Kept apart from run() so that a bind failure reaches the caller as a checked
         * IOException, which run() cannot throw.
         */
        public void initialize() throws IOException {
            this.serverSocket = new ServerSocket(port);
        }

        @Override
        public void run() {
            // Any IOException from accept ends the loop silently, including the one caused by
            // stoplistening() closing the socket.
            try {
                // The interrupt flag is checked only between accepts, never while accept() is
                // blocking.
                while (!isInterrupted()) {
                    Socket socket = serverSocket.accept();
                    // Only this thread adds to the list while it runs; stoplistening() reads it
                    // after join(), so the two never touch it at the same time.
                    clients.add(socket);
                    // The handler gets the current id before the counter moves on, so the first
                    // client is 1.
                    new TCPServerThread(socket, clientid).start();
                    clientid++;
                }
            } catch (IOException ex) {
                // Do nothing
            }
        }

        public void stoplistening() {
            // Interrupting alone does not wake a thread blocked in ServerSocket.accept(); closing
            // the socket makes accept() throw, which ends the loop in run(). Once it has ended, the
            // list holds every accepted client, and closing them ends their handler threads.
            interrupt();
            try {
                serverSocket.close();
                // Waits until run() has returned, so no socket can be added after the loop below
                // begins.
                join();
                for (Socket client : clients) {
                    // Closing a client makes the blocked readLine in its handler throw, which
                    // sends that handler to its catch and ends it.
                    client.close();
                }
            } catch (IOException ex) {
                String message = "Could not stop listening on port: " + port;
                // Runs on the event thread, so showing a dialog directly is allowed here.
                JOptionPane.showMessageDialog(new JFrame(), message, "Dialog", JOptionPane.ERROR_MESSAGE);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Serves one accepted connection. It reads lines until the stream ends, the special disconnect
     * line arrives or the socket fails, and reports each line to the console and the file.
     */
    class TCPServerThread extends Thread {
        
        private Socket socket = null;
        private int id;

        public TCPServerThread(Socket socket, int id) {
            // Every handler has the same thread name; the id field tells clients apart.
            super("TCPServerThread");
            this.socket = socket;
            // The id is fixed for the life of this thread and appears in every line it reports.
            this.id = id;
        }

        @Override
        public void run() {
            try {
                PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                // Uses the platform's default charset; readLine splits on \n, \r or \r\n.
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                //Print out connect msg
                Runnable newClientMsg = new Runnable() {
                    @Override
                    public void run() {
                        // Captures the id; it runs later on the event thread.
                        tConsole.append("\nClient " + id + " has been connected.");
                    }
                };
                // Posted rather than run directly because this is not the event thread.
                SwingUtilities.invokeLater(newClientMsg);

                String inputLine;
                // readLine gives null when the client shuts its output side down in an orderly
                // way, which also ends the loop.
                while ((inputLine = in.readLine()) != null) {
                    // Exact, case-sensitive match, so "_disconnect" is logged like any other line.
                    // The control word itself is never written to the console or the file.
                    if (inputLine.equals("_DISCONNECT")) {
                        // Client is about to disconnect from server
                        final String dismsg = "\nClient " + id + " disconnected"; 
                        Runnable doWorkRunnable = new Runnable() {
                            @Override
                            public void run() {
                                tConsole.append(dismsg);
                            }
                        };
                        SwingUtilities.invokeLater(doWorkRunnable);
                        // Append to the file
                        if (filewriter != null) {
                            try {
                                filewriter.newLine();
                                filewriter.write(dismsg);
                                filewriter.flush();
                            } catch (IOException e) {
                                String message = "Could not append to file";
                                JOptionPane.showMessageDialog(new JFrame(), message, "Dialog", JOptionPane.ERROR_MESSAGE);
                            }
                        }
                        // Leaves the loop without reading further; the streams and socket are then
                        // closed below.
                        break;
                    }
                    // For client 2 sending "hello", this gives "\nClient 2: hello". In the file
                    // that becomes a line separator from newLine, then the \n, then the text.
                    final String output = "\nClient " + id + ": " + inputLine;
                    Runnable doWorkRunnable = new Runnable() {
                        @Override
                        public void run() {
                            tConsole.append(output);
                        }
                    };
                    SwingUtilities.invokeLater(doWorkRunnable);
                    // Append to the file
                    if (filewriter != null) {
                        try {
                            filewriter.newLine();
                            filewriter.write(output);
                            // Flushed per message, so each line reaches the file as it arrives
                            // instead of waiting for stop.
                            filewriter.flush();
                        } catch (IOException e) {
                            String message = "Could not append to file";
                            JOptionPane.showMessageDialog(new JFrame(), message, "Dialog", JOptionPane.ERROR_MESSAGE);
                        }
                    }
                }
                // Runs after an orderly end or the disconnect line; closing the socket also closes
                // its streams.
                out.close();
                in.close();
                socket.close();
            } catch (IOException e) {
                // The connection broke off, for example by a reset; the socket is still released.
                try {
                    // A failure while closing after a broken connection is ignored, since the
                    // handler ends either way.
                    socket.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}

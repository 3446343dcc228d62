/*
 * Builds and runs a Swing launcher window that signs a player in with Microsoft or as an offline
 * profile, installs Minecraft versions and starts the game as a child process. show builds the
 * whole interface once on the event dispatch thread. Slow work such as sign-in, installing,
 * listing versions and preparing a launch goes through runTask, which runs it on one daemon worker
 * thread and posts results back with SwingUtilities.invokeLater. The fields busy, account,
 * installation and gameProcess are shared state that updateControls reads to enable or disable
 * controls; in this code they are written only on the event thread. Form values reach
 * ClientSettings through its setters when an action runs, and launch preparation reads them back
 * from there.
 */
package com.ct.client;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Holds every Swing component as a final field, so the builder methods and the event handlers all
 * work on the same instances. The constructor only stores the settings, and nothing is shown until
 * show runs.
 */
public final class CTClient {
    /**
     * Appears in the window title and the header pill, and is passed to GameLauncher when a launch
     * is built.
     */
    static final String CT_VERSION = "3.0.0.1";
    /**
     * Upper bound on console characters; appendConsole drops the oldest text beyond it.
     */
    private static final int CONSOLE_CHARACTER_LIMIT = 200_000;
    /**
     * Combo box labels for the two sign-in modes. selectedLoginMode and applySettingsToInterface
     * compare against these same constants, so the displayed text can change without breaking the
     * mapping to ClientSettings.MicrosoftLoginMode.
     */
    private static final String BUILT_IN_SIGN_IN = "Microsoft account (built-in)";
    private static final String CUSTOM_SIGN_IN = "Custom Azure client ID";

    private final ClientSettings settings;
    /**
     * One daemon thread runs every runTask job in submission order, so at most one background job
     * executes at a time, and this thread does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ct-client-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final JLabel accountLabel = UiKit.label("Not signed in");
    private final JLabel statusLabel = UiKit.muted("Ready.");
    private final JTextField clientIdField = UiKit.field(24);
    private final JTextField offlineNameField = UiKit.field(18);
    private final JTextField gameDirectoryField = UiKit.field(24);
    private final JTextField javaExecutableField = UiKit.field(24);
    private final JTextField widthField = UiKit.field(4);
    private final JTextField heightField = UiKit.field(4);
    /**
     * Both spinners accept 1024 to 65536 MB in 512 MB steps; applySettingsToInterface replaces
     * these defaults with the saved values.
     */
    private final JSpinner minimumMemory = UiKit.spinner(new SpinnerNumberModel(2048, 1024, 65536, 512));
    private final JSpinner maximumMemory = UiKit.spinner(new SpinnerNumberModel(4096, 1024, 65536, 512));
    private final JCheckBox customResolution = UiKit.checkBox("Custom resolution");
    private final JCheckBox recommendedFlags = UiKit.checkBox("Apply the recommended JVM flags from Mojang");
    private final JComboBox<String> versionProfile = UiKit.comboBox();
    private final JComboBox<String> signInMethod = UiKit.comboBox();
    private final JProgressBar progressBar = UiKit.progressBar();
    private final JTextArea console = UiKit.consoleArea();

    private final JButton signInButton = UiKit.button("Sign in with Microsoft", UiKit.Kind.SECONDARY);
    private final JButton offlineButton = UiKit.button("Use offline profile", UiKit.Kind.GHOST);
    private final JButton installButton = UiKit.button("Install / Verify", UiKit.Kind.SECONDARY, 40);
    private final JButton launchButton = UiKit.button("Launch selected version", UiKit.Kind.PRIMARY, 40);
    private final JButton refreshProfilesButton = UiKit.button("Refresh versions", UiKit.Kind.SECONDARY);

    /**
     * Created in show and used as the parent of every dialog; it is null before show runs.
     */
    private JFrame window;
    /**
     * Chosen by pickBrandImage and null when no favicon loads; it must be set before createBrand
     * reads it.
     */
    private Image brandImage;
    /**
     * The current Microsoft or offline account. launch refuses to start while it is null.
     */
    private Account account;
    /**
     * The last installation produced by install, launch or a version refresh. A refresh sets it to
     * null when the latest release is not installed.
     */
    private MinecraftInstaller.Installation installation;
    /**
     * The game process started by launch; monitor clears it once the process exits.
     */
    private Process gameProcess;
    /**
     * True while a runTask job is running; it blocks new jobs and disables most controls.
     */
    private boolean busy;
    /**
     * Raised only while applySettingsToInterface selects the stored sign-in mode, so
     * selectSignInMethod does not write that same mode back to settings.
     */
    private boolean applyingSettings;

    public CTClient(ClientSettings settings) {
        this.settings = settings;
    }

    public static void main(String[] arguments) {
        try {
            // If the system look and feel cannot be set, the failure is ignored and the default
            // Swing look is kept.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        ClientSettings settings;
        try {
            // Settings are loaded before any window exists; on an IOException the user sees a
            // dialog and main returns without starting the launcher.
            settings = new ClientSettings();
        } catch (IOException exception) {
            JOptionPane.showMessageDialog(
                    null,
                    "CT Client could not read its settings: " + exception.getMessage(),
                    "CT Client",
                    JOptionPane.ERROR_MESSAGE
            );
            return;
        }

        CTClient client = new CTClient(settings);
        // The window is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(client::show);
    }

    private void show() {
        window = new JFrame("CT Loader " + CT_VERSION);
        // Closing goes through closeWindow, so a running game can ask for confirmation first.
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                closeWindow();
            }
        });

        List<Image> icons = loadIcons();
        if (!icons.isEmpty()) {
            window.setIconImages(icons);
        }
        // This has to come before createHeader, because createBrand reads brandImage.
        brandImage = pickBrandImage(icons);

        JPanel content = new JPanel(new BorderLayout(0, 14));
        content.setBackground(Theme.BACKGROUND);
        content.setBorder(new EmptyBorder(18, 20, 18, 20));
        content.add(createHeader(), BorderLayout.NORTH);
        content.add(createBody(), BorderLayout.CENTER);
        content.add(createFooter(), BorderLayout.SOUTH);

        // Runs after the builders have added the combo items and listeners, so the stored values
        // land in populated components.
        applySettingsToInterface();

        window.setContentPane(content);
        window.setMinimumSize(new Dimension(860, 620));
        window.pack();
        window.setSize(940, 720);
        window.setLocationRelativeTo(null);
        window.setVisible(true);
        // Runs after the window is visible. refreshMinecraftVersions then starts the first
        // background job, which fills the profile list.
        updateControls();
        refreshMinecraftVersions();
    }

    private JPanel createHeader() {
        JPanel header = new JPanel(new BorderLayout(18, 0));
        header.setOpaque(false);
        header.add(createBrand(), BorderLayout.WEST);
        header.add(createAccountPanel(), BorderLayout.EAST);
        return header;
    }

    private JPanel createBrand() {
        JPanel brand = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        brand.setOpaque(false);
        brand.add(new JLabel(new UiKit.BrandIcon(brandImage)));

        JPanel text = new JPanel();
        text.setOpaque(false);
        text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
        JPanel titleRow = UiKit.row(8);
        titleRow.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        JLabel name = new JLabel("CT Loader");
        name.setFont(Theme.uiBold(20));
        name.setForeground(Theme.TEXT);
        titleRow.add(name);
        titleRow.add(UiKit.pill("v" + CT_VERSION));
        JLabel caption = new JLabel("MINECRAFT JAVA / MOD SYSTEM");
        caption.setFont(Theme.mono(10));
        caption.setForeground(Theme.TEXT_MUTED);
        caption.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        text.add(titleRow);
        text.add(Box.createVerticalStrut(4));
        text.add(caption);
        brand.add(text);
        return brand;
    }

    /**
     * The builders attach their listeners as they create the rows, so each builder runs once, from
     * show; a second call would attach every listener again.
     */
    private JPanel createAccountPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.setOpaque(false);
        JLabel caption = UiKit.caption("Account");
        caption.setHorizontalAlignment(SwingConstants.RIGHT);
        panel.add(caption, BorderLayout.NORTH);

        JPanel row = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        row.setOpaque(false);
        accountLabel.setFont(Theme.ui(13));
        accountLabel.setForeground(Theme.TEXT);
        signInButton.addActionListener(event -> signIn());
        offlineButton.addActionListener(event -> useOfflineProfile());
        row.add(accountLabel);
        row.add(signInButton);
        row.add(offlineButton);
        panel.add(row, BorderLayout.CENTER);
        return panel;
    }

    private JPanel createBody() {
        JPanel body = new JPanel(new BorderLayout(0, 14));
        body.setOpaque(false);
        body.add(createSettingsPanel(), BorderLayout.NORTH);
        body.add(createConsolePanel(), BorderLayout.CENTER);
        return body;
    }

    private JPanel createSettingsPanel() {
        JPanel card = UiKit.card("Settings");

        JPanel grid = new JPanel(new GridBagLayout());
        grid.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0;

        // weightx gives the two columns equal width. Left cells get a 14-pixel right gap, and the
        // last row drops the bottom gap.
        c.gridx = 0; c.gridy = 0; c.insets = new Insets(0, 0, 14, 14);
        grid.add(UiKit.labeled("Minecraft profile", createProfileRow()), c);
        c.gridx = 1; c.insets = new Insets(0, 0, 14, 0);
        grid.add(UiKit.labeled("Memory", createMemoryRow()), c);

        c.gridx = 0; c.gridy = 1; c.insets = new Insets(0, 0, 14, 14);
        grid.add(UiKit.labeled("Game directory", withBrowseButton(gameDirectoryField, true)), c);
        c.gridx = 1; c.insets = new Insets(0, 0, 14, 0);
        grid.add(UiKit.labeled("Window size", createResolutionRow()), c);

        c.gridx = 0; c.gridy = 2; c.insets = new Insets(0, 0, 14, 14);
        grid.add(UiKit.labeled("Offline profile name", offlineNameField), c);
        c.gridx = 1; c.insets = new Insets(0, 0, 14, 0);
        grid.add(createSignInGroup(), c);

        c.gridx = 0; c.gridy = 3; c.insets = new Insets(0, 0, 0, 14);
        grid.add(UiKit.labeled("Java executable override", withBrowseButton(javaExecutableField, false)), c);
        c.gridx = 1; c.insets = new Insets(0, 0, 0, 0);
        grid.add(UiKit.labeled("JVM flags", recommendedFlags), c);

        card.add(grid, BorderLayout.CENTER);
        return card;
    }

    private JPanel createSignInGroup() {
        JPanel group = new JPanel();
        group.setOpaque(false);
        group.setLayout(new BoxLayout(group, BoxLayout.Y_AXIS));

        signInMethod.setEditable(false);
        signInMethod.addItem(BUILT_IN_SIGN_IN);
        signInMethod.addItem(CUSTOM_SIGN_IN);
        // The listener can also fire when applySettingsToInterface selects an item in code, which
        // is why the handler checks applyingSettings.
        signInMethod.addActionListener(event -> selectSignInMethod());
        JPanel method = UiKit.labeled("Microsoft sign-in", signInMethod);
        method.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        JPanel identifier = UiKit.labeled("Azure client ID (custom mode)", clientIdField);
        identifier.setAlignmentX(JComponent.LEFT_ALIGNMENT);

        group.add(method);
        group.add(Box.createVerticalStrut(10));
        group.add(identifier);
        return group;
    }

    private void selectSignInMethod() {
        if (applyingSettings) {
            return;
        }
        // Updates the field state first, then saves the new mode. If saving fails, the error is
        // reported and the combo keeps the new selection.
        updateSignInMethod();
        try {
            settings.setMicrosoftLoginMode(selectedLoginMode());
        } catch (IOException exception) {
            report(exception);
        }
    }

    private ClientSettings.MicrosoftLoginMode selectedLoginMode() {
        // Any selection other than the custom label, including null, maps to BUILT_IN.
        return CUSTOM_SIGN_IN.equals(signInMethod.getSelectedItem())
                ? ClientSettings.MicrosoftLoginMode.CUSTOM
                : ClientSettings.MicrosoftLoginMode.BUILT_IN;
    }

    private void updateSignInMethod() {
        boolean custom = selectedLoginMode() == ClientSettings.MicrosoftLoginMode.CUSTOM;
        // The client ID field is editable only in custom mode and while no task runs.
        // updateControls calls this again after each busy change.
        clientIdField.setEnabled(custom && !busy);
        signInButton.setToolTipText(custom
                ? "Signs in with the Azure application client ID below."
                : "Signs in with the built-in Microsoft sign-in. No client ID is needed.");
        clientIdField.setToolTipText(custom
                ? "Azure public client ID with the device code flow enabled."
                : "Used only while the custom Azure client ID method is selected.");
    }

    private JPanel createProfileRow() {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        // The combo is editable, so a version or profile id that is not in the list can be typed;
        // selectedVersion reads the typed text.
        versionProfile.setEditable(true);
        refreshProfilesButton.setToolTipText("Reload the official version list and installed loader profiles");
        refreshProfilesButton.addActionListener(event -> refreshMinecraftVersions());
        row.add(versionProfile, BorderLayout.CENTER);
        row.add(refreshProfilesButton, BorderLayout.EAST);
        return row;
    }

    private JPanel createMemoryRow() {
        JPanel row = UiKit.row(8);
        row.add(minimumMemory);
        row.add(UiKit.muted("MB min"));
        row.add(Box.createHorizontalStrut(6));
        row.add(maximumMemory);
        row.add(UiKit.muted("MB max"));
        return row;
    }

    private JPanel createResolutionRow() {
        JPanel row = UiKit.row(8);
        customResolution.addActionListener(event -> updateResolutionFields());
        row.add(customResolution);
        row.add(widthField);
        row.add(UiKit.muted("x"));
        row.add(heightField);
        return row;
    }

    private JPanel withBrowseButton(JTextField field, boolean directoriesOnly) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        JButton browse = UiKit.button("Browse", UiKit.Kind.SECONDARY);
        browse.addActionListener(event -> {
            JFileChooser chooser = new JFileChooser();
            // The game directory gets a directory chooser. The Java override gets a file chooser
            // filtered to .exe files.
            chooser.setFileSelectionMode(directoriesOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
            if (!directoriesOnly) {
                chooser.setFileFilter(new FileNameExtensionFilter("Java executable", "exe"));
            }
            // The current path is preselected only when the text names an existing file; a blank
            // field leaves the chooser at its default folder.
            Path current = field.getText().isBlank() ? null : Path.of(field.getText().trim());
            if (current != null && Files.exists(current)) {
                chooser.setSelectedFile(current.toFile());
            }
            if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
                field.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        row.add(field, BorderLayout.CENTER);
        row.add(browse, BorderLayout.EAST);
        return row;
    }

    private JPanel createConsolePanel() {
        JPanel card = UiKit.card("Launcher output");
        JScrollPane scroll = UiKit.consoleScroll(console);
        card.add(scroll, BorderLayout.CENTER);
        return card;
    }

    private JPanel createFooter() {
        JPanel footer = new JPanel(new BorderLayout(0, 12));
        footer.setOpaque(false);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        actions.setOpaque(false);
        installButton.addActionListener(event -> install());
        launchButton.addActionListener(event -> launch());
        actions.add(installButton);
        actions.add(launchButton);

        progressBar.setPreferredSize(new Dimension(240, 8));
        statusLabel.setFont(Theme.ui(12));

        JPanel state = new JPanel(new BorderLayout(14, 0));
        state.setOpaque(false);
        state.add(UiKit.center(progressBar), BorderLayout.WEST);
        state.add(statusLabel, BorderLayout.CENTER);

        footer.add(actions, BorderLayout.NORTH);
        footer.add(state, BorderLayout.SOUTH);
        return footer;
    }

    private void applySettingsToInterface() {
        applyingSettings = true;
        // setSelectedItem can fire the combo listener synchronously, hence the applyingSettings
        // flag around it.
        signInMethod.setSelectedItem(settings.microsoftLoginMode() == ClientSettings.MicrosoftLoginMode.CUSTOM
                ? CUSTOM_SIGN_IN
                : BUILT_IN_SIGN_IN);
        applyingSettings = false;
        clientIdField.setText(settings.microsoftClientId());
        offlineNameField.setText(settings.offlinePlayerName());
        gameDirectoryField.setText(settings.gameDirectory().toString());
        Path javaExecutable = settings.javaExecutable();
        // A null override shows as an empty field, and launch turns an empty field back into null.
        javaExecutableField.setText(javaExecutable == null ? "" : javaExecutable.toString());

        LaunchOptions options = settings.launchOptions();
        minimumMemory.setValue(options.minimumMemoryMb());
        maximumMemory.setValue(options.maximumMemoryMb());
        customResolution.setSelected(options.customResolution());
        widthField.setText(Integer.toString(options.width()));
        heightField.setText(Integer.toString(options.height()));
        recommendedFlags.setSelected(options.recommendedJvmFlags());
        // Which fields are enabled depends on the values just loaded, so these calls come last.
        updateResolutionFields();
        updateSignInMethod();
    }

    private void updateResolutionFields() {
        boolean enabled = customResolution.isSelected();
        widthField.setEnabled(enabled);
        heightField.setEnabled(enabled);
    }

    /**
     * Validates input on the event thread, then runs the chosen authenticator on the worker. The
     * account is published back through invokeLater, so account and accountLabel change only on
     * the event thread.
     */
    private void signIn() {
        ClientSettings.MicrosoftLoginMode mode = selectedLoginMode();
        String clientId = clientIdField.getText().trim();
        // Custom mode with a blank ID stops here with an error, and no task starts.
        if (mode == ClientSettings.MicrosoftLoginMode.CUSTOM && clientId.isBlank()) {
            report(new IllegalStateException(
                    "Enter an Azure application client ID, or switch to the built-in Microsoft sign-in."
            ));
            return;
        }

        String description = mode == ClientSettings.MicrosoftLoginMode.CUSTOM
                ? "Signing in with the custom Azure client ID..."
                : "Signing in with Microsoft...";
        runTask(description, () -> {
            MicrosoftAuthenticator authenticator = new MicrosoftAuthenticator();
            Account signedIn;
            if (mode == ClientSettings.MicrosoftLoginMode.CUSTOM) {
                // The custom client ID is saved before the sign-in attempt, so it is kept even if
                // sign-in fails.
                settings.setMicrosoftClientId(clientId);
                // setStatus is passed as the progress callback; it posts each message to the event
                // thread itself.
                signedIn = authenticator.signIn(clientId, this::setStatus);
            } else {
                signedIn = authenticator.signInDirect(this::setStatus);
            }
            SwingUtilities.invokeLater(() -> {
                account = signedIn;
                accountLabel.setText(signedIn.label());
                updateControls();
            });
        });
    }

    /**
     * Runs directly on the event thread. An IllegalArgumentException from Account.offline, or an
     * IOException from saving the name, is reported. Because the save happens before the
     * assignment, account is left unchanged in both cases.
     */
    private void useOfflineProfile() {
        try {
            Account offline = Account.offline(offlineNameField.getText());
            settings.setOfflinePlayerName(offline.name());
            account = offline;
            accountLabel.setText(offline.label());
            appendConsole("Offline profile selected: " + offline.name() + " (" + offline.uuid() + ")");
            appendConsole("Offline profiles cannot join online-mode servers.");
            updateControls();
        } catch (IllegalArgumentException | IOException exception) {
            report(exception);
        }
    }

    private void install() {
        String selectedVersion = selectedVersion();
        runTask("Installing Minecraft " + selectedVersion + "...", () -> {
            MinecraftInstaller installer = installer();
            List<String> loaderProfiles = installer.installedModLoaderProfiles();
            // For an installed loader profile, the profile's parent game version is installed
            // instead of the profile id. For example, a loader profile whose parent is 1.20.1
            // installs 1.20.1.
            String gameVersion = loaderProfiles.contains(selectedVersion)
                    ? installer.profileParent(selectedVersion)
                    : selectedVersion;
            MinecraftInstaller.Installation installed = installer.install(gameVersion, this::setStatus);
            SwingUtilities.invokeLater(() -> {
                installation = installed;
                appendConsole("Minecraft " + installed.versionId() + " is installed in " + installed.gameDirectory());
                appendConsole("Java runtime: " + installed.runtimeExecutable());
                updateControls();
            });
        });
    }

    /**
     * Saves the form's launch options and Java override on the event thread first, then prepares
     * and starts the game on the worker. The worker reads the options back from settings, not from
     * the widgets.
     */
    private void launch() {
        if (account == null) {
            report(new IllegalStateException("Sign in with Microsoft or select the offline profile before launching."));
            return;
        }
        try {
            settings.setLaunchOptions(new LaunchOptions(
                    (Integer) minimumMemory.getValue(),
                    (Integer) maximumMemory.getValue(),
                    customResolution.isSelected(),
                    Integer.parseInt(widthField.getText().trim()),
                    Integer.parseInt(heightField.getText().trim()),
                    false,
                    recommendedFlags.isSelected(),
                    "release"));
            String javaExecutable = javaExecutableField.getText().trim();
            settings.setJavaExecutable(javaExecutable.isEmpty() ? null : Path.of(javaExecutable));
        } catch (NumberFormatException exception) {
            report(new IllegalArgumentException("Enter the window width and height as whole numbers."));
            return;
        } catch (IllegalArgumentException | IOException exception) {
            report(exception);
            return;
        }

        String requestedProfile = selectedVersion();
        runTask("Preparing to launch Minecraft profile " + requestedProfile + "...", () -> {
            MinecraftInstaller installer = installer();
            List<String> loaderProfiles = installer.installedModLoaderProfiles();
            // This may swap a plain version for its single matching Fabric profile, or fail when
            // none or several match.
            String profileId = resolveLaunchProfileId(installer, requestedProfile, loaderProfiles);

            MinecraftInstaller.Installation current;
            // A plain version is reused when it is already installed and installed otherwise. A
            // loader profile first needs its parent version installed, and is then loaded as a
            // profile.
            if (!loaderProfiles.contains(profileId)) {
                current = installer.existing(profileId);
                if (current == null) {
                    appendConsole("Minecraft " + profileId + " is not installed yet. Installing it now.");
                    current = installer.install(profileId, this::setStatus);
                }
            } else {
                String parentVersion = installer.profileParent(profileId);
                if (installer.existing(parentVersion) == null) {
                    appendConsole("Installing Minecraft " + parentVersion + ", required by " + profileId + ".");
                    installer.install(parentVersion, this::setStatus);
                }
                current = installer.existingModLoaderProfile(profileId);
            }

            // The override is checked again at launch time. A file that was removed or made
            // non-runnable after saving fails here with an IOException, before any process starts.
            Path override = settings.javaExecutable();
            if (override != null) {
                if (!Files.isExecutable(override)) {
                    throw new IOException("The configured Java executable is not runnable: " + override);
                }
                current = current.withRuntimeExecutable(override);
            }

            LaunchOptions options = settings.launchOptions();
            GameLauncher launcher = new GameLauncher(installer.gameDirectory(), CT_VERSION);
            List<String> command = launcher.buildCommand(current, account, options);
            // The access token is masked before the command line reaches the console.
            appendConsole("Command: " + redacted(command, account));
            // An effectively final copy of current, which the lambda below needs in order to
            // capture it.
            MinecraftInstaller.Installation resolved = current;
            // appendConsole is handed to the launcher as a line callback. It can be called from
            // any thread because it posts to the event thread.
            Process process = launcher.launch(resolved, account, options, this::appendConsole);
            SwingUtilities.invokeLater(() -> {
                this.installation = resolved;
                gameProcess = process;
                appendConsole("Minecraft profile " + profileId + " started as " + account.label() + ".");
                updateControls();
                // The exit watcher starts only after gameProcess is assigned, so its cleanup
                // cannot run before the assignment.
                monitor(process);
            });
        });
    }

    /**
     * Static and package-private, so it works without a window. A selected id that is already a
     * loader profile, or any id when hasFabricMods is false, is returned unchanged. Otherwise
     * exactly one Fabric profile for that version must exist, and zero or several matches throw
     * IOException. For example, selecting 1.20.1 with Fabric mods present and one Fabric profile
     * for 1.20.1 returns that profile's id.
     */
    static String resolveLaunchProfileId(
            MinecraftInstaller installer,
            String selectedProfile,
            List<String> loaderProfiles
    ) throws IOException {
        if (!loaderProfiles.contains(selectedProfile) && installer.hasFabricMods()) {
            List<String> matchingProfiles = installer.installedFabricProfiles(selectedProfile);
            if (matchingProfiles.isEmpty()) {
                throw new IOException(
                        "Fabric mod JARs were found in the mods folder, but no Fabric Loader "
                                + "profile is installed for Minecraft "
                                + selectedProfile + ". Install Fabric Loader into this game directory "
                                + "and click Refresh versions. Select Minecraft " + selectedProfile
                                + " to use the sole matching profile, or choose a Fabric profile explicitly "
                                + "if multiple profiles match."
                );
            }
            if (matchingProfiles.size() > 1) {
                throw new IOException("Multiple Fabric Loader profiles are installed for Minecraft "
                        + selectedProfile + ". Select a Fabric profile explicitly.");
            }
            return matchingProfiles.get(0);
        }
        return selectedProfile;
    }

    private void monitor(Process process) {
        // A separate daemon thread blocks in waitFor, so the single worker stays free for other
        // jobs. If this thread is interrupted it returns without touching gameProcess.
        Thread monitor = new Thread(() -> {
            int exitCode;
            try {
                exitCode = process.waitFor();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                return;
            }
            // State changes after exit run on the event thread. Clearing gameProcess re-enables
            // the sign-in, offline and install buttons.
            SwingUtilities.invokeLater(() -> {
                gameProcess = null;
                appendConsole("Minecraft exited with code " + exitCode + ".");
                setStatus("Minecraft exited with code " + exitCode + ".");
                updateControls();
            });
        }, "ct-client-game-monitor");
        monitor.setDaemon(true);
        monitor.start();
    }

    /**
     * Joins the arguments with spaces and masks every occurrence of the token. The empty check
     * matters because String.replace with an empty target inserts the replacement between every
     * character, so ab would become ***a***b***.
     */
    private static String redacted(List<String> command, Account account) {
        String joined = String.join(" ", command);
        if (!account.accessToken().isEmpty()) {
            joined = joined.replace(account.accessToken(), "***");
        }
        return joined;
    }

    /**
     * Reads the game directory field on each call, turns it into an absolute, normalized path and
     * saves it to settings. Any job that builds an installer therefore also saves the directory.
     */
    private MinecraftInstaller installer() throws IOException {
        Path gameDirectory = Path.of(gameDirectoryField.getText().trim()).toAbsolutePath().normalize();
        settings.setGameDirectory(gameDirectory);
        return new MinecraftInstaller(gameDirectory);
    }

    private String selectedVersion() {
        Object selected = versionProfile.getSelectedItem();
        // A null or blank selection becomes latest; otherwise the text is trimmed, so " 1.20.1 "
        // gives 1.20.1.
        return selected == null || selected.toString().isBlank() ? "latest" : selected.toString().trim();
    }

    private void refreshMinecraftVersions() {
        // Returns early while busy, so no selection is captured for a job that runTask would drop
        // anyway.
        if (busy) {
            return;
        }
        // Captured on the event thread before the job starts, so the choice survives the list
        // being rebuilt.
        String previousSelection = selectedVersion();
        runTask("Loading official Minecraft versions...", () -> {
            MinecraftInstaller installer = installer();
            MinecraftInstaller.VersionCatalog catalog = installer.versionCatalog();
            List<String> loaderProfiles = installer.installedModLoaderProfiles();
            // Null when the latest release is not installed yet; it is still assigned to
            // installation below.
            MinecraftInstaller.Installation latest = installer.existing(catalog.latestRelease());
            SwingUtilities.invokeLater(() -> {
                versionProfile.removeAllItems();
                catalog.versionIds().forEach(versionProfile::addItem);
                // Loader profiles whose ids are not official versions are appended after the
                // catalog, which avoids duplicate entries.
                loaderProfiles.stream()
                        .filter(profile -> !catalog.versionIds().contains(profile))
                        .forEach(versionProfile::addItem);
                // Keeps the previous choice if it still exists in either list; otherwise the
                // catalog's latest release is selected. A typed id found in neither list falls
                // back the same way.
                String selection = catalog.versionIds().contains(previousSelection)
                        || loaderProfiles.contains(previousSelection)
                        ? previousSelection
                        : catalog.latestRelease();
                versionProfile.setSelectedItem(selection);
                installation = latest;
                appendConsole("Loaded " + catalog.versionIds().size() + " official Minecraft versions and "
                        + loaderProfiles.size() + " installed loader profile(s).");
            });
        });
    }

    /**
     * Called on the event thread, because it reads busy and touches Swing state. A request is
     * silently dropped while another job runs. setBusy runs before submission, so controls are
     * disabled at once. The job clears busy through invokeLater on success, or clears it and
     * reports the exception on failure, so busy is reset either way.
     */
    private void runTask(String description, Task task) {
        if (busy) {
            return;
        }
        setBusy(true, description);
        worker.submit(() -> {
            try {
                task.run();
                SwingUtilities.invokeLater(() -> setBusy(false, null));
            } catch (Exception exception) {
                SwingUtilities.invokeLater(() -> {
                    setBusy(false, null);
                    report(exception);
                });
            }
        });
    }

    /**
     * A null description keeps the current status text, so the job's last status or error stays
     * visible after it ends.
     */
    private void setBusy(boolean value, String description) {
        busy = value;
        progressBar.setIndeterminate(value);
        if (description != null) {
            setStatus(description);
        }
        updateControls();
    }

    private void updateControls() {
        boolean idle = !busy;
        // Sign-in, offline and install stay disabled while gameProcess is non-null, which includes
        // the short time after exit before monitor clears it. Launch, the version list and refresh
        // check isAlive instead.
        boolean gameRunning = gameProcess != null && gameProcess.isAlive();
        signInButton.setEnabled(idle && gameProcess == null);
        offlineButton.setEnabled(idle && gameProcess == null);
        installButton.setEnabled(idle && gameProcess == null);
        launchButton.setEnabled(idle && account != null && !gameRunning);
        versionProfile.setEnabled(idle && !gameRunning);
        refreshProfilesButton.setEnabled(idle && !gameRunning);
        signInMethod.setEnabled(idle);
        // Re-applies the client ID field's enabled state, which also depends on busy.
        updateSignInMethod();
        gameDirectoryField.setEnabled(idle);
        javaExecutableField.setEnabled(idle);
    }

    /**
     * Posts to the event thread, so worker code and authenticator callbacks can call it directly.
     */
    private void setStatus(String message) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setForeground(Theme.TEXT_MUTED);
            statusLabel.setText(message);
        });
    }

    private void report(Throwable throwable) {
        // Falls back to the exception's class name when the message is null, so a bare
        // NullPointerException shows NullPointerException. The dialog is modal and is not posted
        // to the event thread; callers in this class invoke report on that thread.
        String message = throwable.getMessage() == null ? throwable.getClass().getSimpleName() : throwable.getMessage();
        appendConsole("Error: " + message);
        SwingUtilities.invokeLater(() -> {
            statusLabel.setForeground(Theme.CORAL);
            statusLabel.setText(message);
        });
        JOptionPane.showMessageDialog(window, message, "CT Client", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Appends on the event thread, then trims the oldest text to stay within
     * CONSOLE_CHARACTER_LIMIT: a document of 200,050 characters loses its first 50. The caret then
     * moves to the end so the scroll pane follows new output.
     */
    private void appendConsole(String line) {
        SwingUtilities.invokeLater(() -> {
            console.append(line);
            console.append("\n");
            int length = console.getDocument().getLength();
            if (length > CONSOLE_CHARACTER_LIMIT) {
                console.replaceRange("", 0, length - CONSOLE_CHARACTER_LIMIT);
            }
            console.setCaretPosition(console.getDocument().getLength());
        });
    }

    private void closeWindow() {
        // A running game needs confirmation. Any answer other than Yes, including closing the
        // dialog, keeps the launcher open.
        if (gameProcess != null && gameProcess.isAlive()) {
            int choice = JOptionPane.showConfirmDialog(
                    window,
                    "Minecraft is still running. Close the launcher and leave the game running?",
                    "CT Client",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE
            );
            if (choice != JOptionPane.YES_OPTION) {
                return;
            }
        }
        window.dispose();
        // System.exit ends the JVM, including the daemon worker and monitor threads.
        System.exit(0);
    }

    /**
     * Reads favicon.ico from the classpath and decodes each image it lists through ImageIO. It
     * returns an empty list when the resource is missing, too short or unreadable. The loop skips
     * a 6-byte header and then reads 16-byte entries, so 22 is the smallest length that holds one
     * entry.
     */
    private static List<Image> loadIcons() {
        try (InputStream resource = CTClient.class.getResourceAsStream("/favicon.ico")) {
            if (resource == null) {
                return List.of();
            }
            byte[] iconFile = resource.readAllBytes();
            if (iconFile.length < 22) {
                return List.of();
            }

            // Entry count from the header. An entry that would run past the end of the data stops
            // the loop early.
            int count = readLittleEndianShort(iconFile, 4);
            List<Image> images = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                int entry = 6 + index * 16;
                if (entry + 16 > iconFile.length) {
                    break;
                }
                int imageSize = readLittleEndianInt(iconFile, entry + 8);
                int imageOffset = readLittleEndianInt(iconFile, entry + 12);
                // An entry with a non-positive size, or with a range outside the array, is skipped
                // without ending the scan.
                if (imageSize <= 0 || imageOffset < 0 || imageOffset + imageSize > iconFile.length) {
                    continue;
                }
                Image image = ImageIO.read(new ByteArrayInputStream(iconFile, imageOffset, imageSize));
                // ImageIO returns null for data it cannot decode, and such entries are dropped.
                if (image != null) {
                    images.add(image);
                }
            }
            return images;
        } catch (IOException | RuntimeException exception) {
            return List.of();
        }
    }

    /**
     * Returns the icon whose width is closest to 64 pixels, or null for an empty list or when no
     * width is known. Widths 16, 32, 48 and 256 give distances 48, 32, 16 and 192, so the 48-pixel
     * image wins. On a tie the first one found is kept, because the comparison is strict.
     */
    private static Image pickBrandImage(List<Image> icons) {
        Image best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Image icon : icons) {
            // getWidth(null) returns -1 while the width is not yet known, and such images are
            // skipped.
            int width = icon.getWidth(null);
            if (width <= 0) {
                continue;
            }
            int distance = Math.abs(width - 64);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = icon;
            }
        }
        return best;
    }

    /**
     * Combines four bytes, lowest first. Each byte is masked with 0xFF so negative Java bytes do
     * not sign-extend; bytes 0x10, 0x00, 0x00, 0x00 give 16.
     */
    private static int readLittleEndianInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF)
                | ((bytes[offset + 1] & 0xFF) << 8)
                | ((bytes[offset + 2] & 0xFF) << 16)
                | ((bytes[offset + 3] & 0xFF) << 24);
    }

    /**
     * The two-byte version of the same rule: bytes 0x03, 0x00 give 3.
     */
    private static int readLittleEndianShort(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    /**
     * Works like Runnable but may throw checked exceptions, which runTask catches and reports.
     */
    private interface Task {
        void run() throws Exception;
    }
}

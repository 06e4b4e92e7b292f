// Part of the IDE stand-in: its start. Loads the plug-in from META-INF/plugin.xml, opens PROJECT_DIR and runs IDE commands.
package ideastub;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.impl.ProjectImpl;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vcs.AbstractVcs;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.FilePath;
import com.intellij.openapi.vcs.ProjectLevelVcsManager;
import com.intellij.openapi.vcs.VcsException;
import com.intellij.openapi.vcs.VcsKey;
import com.intellij.openapi.vcs.VcsRootChecker;
import com.intellij.openapi.vcs.annotate.FileAnnotation;
import com.intellij.openapi.vcs.annotate.LineAnnotationAspect;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vcs.changes.VcsDirtyScopeManager;
import com.intellij.openapi.vcs.checkin.CheckinEnvironment;
import com.intellij.openapi.vcs.diff.DiffProvider;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vcs.history.VcsHistoryProvider;
import com.intellij.openapi.vcs.history.VcsHistorySession;
import com.intellij.openapi.vcs.history.VcsRevisionNumber;
import com.intellij.openapi.vcs.rollback.RollbackProgressListener;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vcs.ui.VcsCloneComponent;
import com.intellij.openapi.vcs.update.FileGroup;
import com.intellij.openapi.vcs.update.UpdateEnvironment;
import com.intellij.openapi.vcs.update.UpdateSession;
import com.intellij.openapi.vcs.update.UpdatedFiles;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent;
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.vcsUtil.VcsUtil;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the IDE's windows and dialogs: each command names what a user would do from a menu
 * or dialog, and what the IDE would show on screen is printed to out instead.
 */
public class Main {
  private final PrintStream out;
  private final Project project;
  private final Element plugin;
  private final Map<String, AnAction> actions = new HashMap<>();
  /**
   * Holds the VCS of the last vcs element in plugin.xml, and every command goes to it, whereas the
   * IDE picks the VCS by the mapping of each file's directory.
   */
  private AbstractVcs vcs;

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.err.println("usage: idea PROJECT_DIR [COMMAND ARG...]");
      System.exit(2);
    }
    Main ide = new Main(new File(args[0]), System.out);
    try {
      if (args.length > 1) {
        ide.run(Arrays.asList(args).subList(1, args.length));
      } else {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
          if (!line.isBlank()) {
            ide.run(split(line));
          }
        }
      }
    } finally {
      ide.close();
    }
    System.exit(0);
  }

  /** Opens the project: creates what plugin.xml registers, maps the directory when the root checker accepts it, and
   * the directories of the project's .idea/vcs.xml. */
  public Main(File projectDir, PrintStream out) throws Exception {
    this.out = out;
    plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(Main.class.getClassLoader().getResourceAsStream("META-INF/plugin.xml")).getDocumentElement();
    ProjectImpl projectImpl = new ProjectImpl(projectDir.getCanonicalFile());
    project = projectImpl;
    for (Element service : elements("projectService")) {
      Class<?> impl = Class.forName(service.getAttribute("serviceImplementation"));
      String api = service.getAttribute("serviceInterface");
      projectImpl.registerService(api.isEmpty() ? impl : Class.forName(api), impl);
    }
    ProjectLevelVcsManager vcsManager = ProjectLevelVcsManager.getInstance(project);
    for (Element vcsElement : elements("vcs")) {
      vcs = (AbstractVcs) create(vcsElement.getAttribute("vcsClass"));
      vcsManager.registerVcs(vcs);
    }
    for (Element checkerElement : elements("vcsRootChecker")) {
      VcsRootChecker checker = (VcsRootChecker) create(checkerElement.getAttribute("implementation"));
      VcsKey key = checker.getSupportedVcs();
      // Only the project directory itself is offered to the root checker, whereas the IDE's root
      // detection also looks at directories below and above it.
      if (vcs != null && key.equals(vcs.getKeyInstanceMethod()) && checker.isRoot(project.getBasePath())) {
        vcsManager.setDirectoryMapping(project.getBaseDir(), vcs.getName());
      }
    }
    File mappings = new File(projectDir, ".idea/vcs.xml");
    if (mappings.isFile()) { // the mappings the user set in Settings › Version Control
      NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mappings).getElementsByTagName("mapping");
      for (int i = 0; i < nodes.getLength(); i++) {
        Element mapping = (Element) nodes.item(i);
        String directory = mapping.getAttribute("directory").replace("$PROJECT_DIR$", project.getBasePath());
        vcsManager.setDirectoryMapping(LocalFileSystem.getInstance().findFileByPath(directory), mapping.getAttribute("vcs"));
      }
    }
    // Sent once here, when the project opens, whereas the IDE sends it each time the application
    // window is activated.
    ApplicationManager.getApplication().getMessageBus().syncPublisher(ApplicationActivationListener.TOPIC)
        .applicationActivated(WindowManager.getInstance().getIdeFrame(project));
    // As the IDE does once a project is open, the local changes are brought up to date.
    ChangeListManager.getInstance(project).ensureUpToDate();
  }

  /** Closes the project: the VCS is deactivated and the project's services disposed. */
  public void close() {
    ProjectLevelVcsManager.getInstance(project).projectClosed();
    project.dispose();
  }

  public Project getProject() {
    return project;
  }

  public void run(List<String> command) {
    flushUi();
    String name = command.get(0);
    List<String> args = command.subList(1, command.size());
    try {
      switch (name) {
        case "action" -> action(args.get(0), files(args.subList(1, args.size())));
        case "changes" -> changes();
        case "commit" -> commit(args.get(0), args.subList(1, args.size()));
        case "rollback" -> rollback(args);
        case "update" -> update();
        case "history" -> history(vcs.getVcsHistoryProvider(), args.get(0));
        case "history-selection" -> history(vcs.getVcsBlockHistoryProvider(), args.get(0));
        case "annotate" -> annotate(args.get(0));
        case "diff" -> diff(args.get(0));
        case "edit" -> edit(args.get(0));
        case "new" -> newFile(args.get(0));
        case "delete" -> delete(args.get(0));
        case "move" -> move(args.get(0), args.get(1));
        case "settings" -> settings();
        case "clone" -> cloneFromVcs();
        case "status" -> status();
        case "offline", "online" -> vcs.getClass().getMethod("setEnabled", boolean.class).invoke(vcs, name.equals("online"));
        default -> out.println("unknown command: " + name);
      }
    } catch (Exception e) {
      Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
      out.println("error: " + cause);
    }
    flushUi();
  }

  private void action(String id, VirtualFile[] files) throws Exception {
    AnAction action = actions.get(id);
    if (action == null) {
      for (Element element : elements("action")) {
        if (element.getAttribute("id").equals(id)) {
          action = (AnAction) create(element.getAttribute("class"));
          actions.put(id, action);
        }
      }
    }
    if (action == null) {
      out.println("no action " + id);
      return;
    }
    // Only these two keys are given, whereas the IDE's data context also offers others, such as
    // the single selected file or the editor.
    Map<DataKey<?>, Object> data = new HashMap<>();
    data.put(CommonDataKeys.PROJECT, project);
    data.put(CommonDataKeys.VIRTUAL_FILE_ARRAY, files);
    AnActionEvent event = new AnActionEvent(data);
    action.update(event);
    if (!event.getPresentation().isEnabled() || !event.getPresentation().isVisible()) {
      out.println("action " + id + " is disabled");
      return;
    }
    action.actionPerformed(event);
  }

  /** Local Changes: the dirty scope is the whole project, then the change list is printed. */
  public List<Change> changes() {
    List<Change> changes = refreshChanges();
    for (Change change : changes) {
      ContentRevision before = change.getBeforeRevision();
      ContentRevision after = change.getAfterRevision();
      String path = after != null ? relative(after.getFile()) : relative(before.getFile());
      if (before != null && after != null && !before.getFile().getPath().equals(after.getFile().getPath())) {
        path = relative(before.getFile()) + " -> " + path;
      }
      out.println(change.getFileStatus() + " " + path);
    }
    ChangeListManager changeListManager = ChangeListManager.getInstance(project);
    for (FilePath file : changeListManager.getUnversionedFilesPaths()) {
      out.println("UNVERSIONED " + relative(file));
    }
    for (FilePath file : changeListManager.getIgnoredFilePaths()) {
      out.println("IGNORED " + relative(file));
    }
    return changes;
  }

  private List<Change> refreshChanges() {
    VcsDirtyScopeManager.getInstance(project).markEverythingDirty();
    ChangeListManager changeListManager = ChangeListManager.getInstance(project);
    changeListManager.ensureUpToDate();
    return changeListManager.getAllChanges();
  }

  /** The Commit dialog: the VCS's options panel is built, unversioned files given are added, then the changes are committed. */
  private void commit(String message, List<String> paths) {
    CheckinEnvironment checkin = vcs.getCheckinEnvironment();
    if (checkin == null) {
      out.println("commit is not available");
      return;
    }
    // The panel given here is empty, without the selected files or the message that the IDE's
    // Commit dialog offers through it.
    RefreshableOnComponent options = checkin.createAdditionalOptionsPanel(new CheckinProjectPanel() {
    }, null);
    if (options != null) {
      options.refresh();
    }
    List<Change> changes = selected(refreshChanges(), paths);
    List<VirtualFile> unversioned = new ArrayList<>();
    for (FilePath file : ChangeListManager.getInstance(project).getUnversionedFilesPaths()) {
      if (!paths.isEmpty() && contains(paths, file) && file.getVirtualFile() != null) {
        unversioned.add(file.getVirtualFile());
      }
    }
    List<VcsException> errors = new ArrayList<>();
    if (!unversioned.isEmpty()) {
      errors.addAll(checkin.scheduleUnversionedFilesForAddition(unversioned));
      flushUi();
      changes = selected(refreshChanges(), paths);
    }
    if (changes.isEmpty() && errors.isEmpty()) {
      out.println("no changes to commit");
      return;
    }
    if (options != null) {
      options.saveState();
    }
    List<VcsException> result = checkin.commit(changes, message);
    if (result != null) {
      errors.addAll(result);
    }
    printErrors(errors);
    out.println(errors.isEmpty() ? "committed " + changes.size() + " change(s)" : "commit failed");
  }

  /** Rollback; each file is first given to rollbackIfUnchanged, as the IDE does once its edits are undone. */
  private void rollback(List<String> paths) {
    for (String path : paths) {
      VirtualFile file = file(path);
      if (file != null) {
        vcs.getRollbackEnvironment().rollbackIfUnchanged(file);
      }
    }
    List<Change> changes = selected(refreshChanges(), paths);
    List<VcsException> errors = new ArrayList<>();
    if (!changes.isEmpty()) {
      vcs.getRollbackEnvironment().rollbackChanges(changes, errors, RollbackProgressListener.EMPTY);
    }
    printErrors(errors);
    out.println("rolled back " + changes.size() + " change(s)");
  }

  /** Update Project: the VCS's options page (when it has one) in a dialog, then the update of the roots. */
  private void update() throws Exception {
    UpdateEnvironment update = vcs.getUpdateEnvironment();
    if (update == null) {
      out.println("update is not available");
      return;
    }
    VirtualFile[] rootFiles = ProjectLevelVcsManager.getInstance(project).getRootsUnderVcs(vcs);
    FilePath[] roots = new FilePath[rootFiles.length];
    for (int i = 0; i < roots.length; i++) {
      roots[i] = VcsUtil.getFilePath(rootFiles[i]);
    }
    Configurable options = update.createConfigurable(Arrays.asList(roots));
    if (options != null && !showConfigurable("Update Project", options)) {
      out.println("update cancelled");
      return;
    }
    UpdatedFiles updatedFiles = UpdatedFiles.create();
    update.fillGroups(updatedFiles);
    UpdateSession session = update.updateDirectories(roots, updatedFiles,
        ProgressManager.getInstance().getProgressIndicator(), new Ref<>());
    printErrors(session.getExceptions());
    for (FileGroup group : updatedFiles.getTopLevelGroups()) {
      for (String path : group.getFiles()) {
        out.println(group.getId() + " " + relative(VcsUtil.getFilePath(path)));
      }
    }
    VirtualFileManager.getInstance().refreshWithoutFileWatcher(false);
  }

  /** Show History, or Show History for Selection with the VCS's block history provider. */
  private void history(VcsHistoryProvider provider, String path) throws VcsException {
    VcsHistorySession session = provider.createSessionFor(filePath(path));
    if (session == null) {
      out.println("no history");
      return;
    }
    for (VcsFileRevision revision : session.getRevisionList()) {
      out.println(revision.getRevisionNumber().asString() + " | " + revision.getRevisionDate() + " | "
          + revision.getAuthor() + " | " + revision.getCommitMessage());
    }
  }

  /**
   * The IDE shows these aspects in the editor gutter; here each line is printed as its aspect
   * values, each followed by " | ", then the line's text, and annotation lines beyond the
   * content's lines get no text.
   */
  private void annotate(String path) throws VcsException {
    FileAnnotation annotation = vcs.getAnnotationProvider().annotate(file(path));
    String[] lines = annotation.getAnnotatedContent().split("\n", -1);
    for (int i = 0; i < annotation.getLineCount(); i++) {
      StringBuilder line = new StringBuilder();
      for (LineAnnotationAspect aspect : annotation.getAspects()) {
        line.append(aspect.getValue(i)).append(" | ");
      }
      out.println(line + (i < lines.length ? lines[i] : ""));
    }
    out.println("revisions: " + (annotation.getRevisions() == null ? 0 : annotation.getRevisions().size()));
    annotation.dispose();
  }

  /** Compare with the repository version: the workspace revision's content against the local file, line by line. */
  private void diff(String path) throws Exception {
    VirtualFile file = file(path);
    DiffProvider diffProvider = vcs.getDiffProvider();
    VcsRevisionNumber revision = diffProvider.getCurrentRevision(file);
    if (revision == null) {
      out.println("no repository version of " + path);
      return;
    }
    ContentRevision content = diffProvider.createFileContent(revision, file);
    out.println("revision " + revision.asString());
    String[] old = content.getContent().split("\n", -1);
    String[] now = new String(file.contentsToByteArray()).split("\n", -1);
    // The IDE opens a diff viewer; here the lines are printed from a longest-common-subsequence
    // table, where lcs[i][j] counts the lines shared by old from i on and now from j on. On a tie
    // an added line is printed first: old a,b against now a,c prints "+ c" then "- b".
    int[][] lcs = new int[old.length + 1][now.length + 1];
    for (int i = old.length - 1; i >= 0; i--) {
      for (int j = now.length - 1; j >= 0; j--) {
        lcs[i][j] = old[i].equals(now[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
      }
    }
    int i = 0;
    int j = 0;
    while (i < old.length || j < now.length) {
      if (i < old.length && j < now.length && old[i].equals(now[j])) {
        i++;
        j++;
      } else if (j < now.length && (i == old.length || lcs[i][j + 1] >= lcs[i + 1][j])) {
        out.println("+ " + now[j++]);
      } else {
        out.println("- " + old[i++]);
      }
    }
  }

  /** Typing into a read-only file: the IDE asks the VCS's edit provider to make it writable. */
  private void edit(String path) throws VcsException {
    VirtualFile file = file(path);
    if (!file.isWritable()) {
      vcs.getEditFileProvider().editFiles(new VirtualFile[] {file});
    }
    out.println(path + (file.isWritable() ? " is writable" : " is read-only"));
  }

  private void newFile(String path) {
    File target = ioFile(path);
    VirtualFile parent = LocalFileSystem.getInstance().findFileByIoFile(target.getParentFile());
    fire(new VFileCreateEvent(parent, target.getName(), false), () -> {
      try {
        Files.createFile(target.toPath());
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    });
  }

  private void delete(String path) {
    File target = ioFile(path);
    fire(new VFileDeleteEvent(file(path), false), () -> deleteRecursively(target));
  }

  /** A move to another folder and a rename are two VFS changes, as in the project view; a file the VCS already moved stays. */
  private void move(String from, String to) {
    File source = ioFile(from);
    File target = ioFile(to);
    File moved = new File(target.getParentFile(), source.getName());
    if (!source.getParentFile().equals(target.getParentFile())) {
      fire(new VFileMoveEvent(file(from), LocalFileSystem.getInstance().findFileByIoFile(target.getParentFile())),
          () -> rename(source, moved));
    }
    if (!moved.getName().equals(target.getName())) {
      fire(new VFilePropertyChangeEvent(LocalFileSystem.getInstance().findFileByIoFile(moved), VirtualFile.PROP_NAME,
          moved.getName(), target.getName(), false), () -> rename(moved, target));
    }
  }

  private static void rename(File source, File target) {
    if (!source.renameTo(target) && !(target.exists() && !source.exists())) {
      throw new RuntimeException("cannot move " + source + " to " + target);
    }
  }

  /** The Version Control settings page of the plug-in, in the settings dialog. */
  private void settings() throws Exception {
    for (Element element : elements("projectConfigurable")) {
      Configurable configurable = (Configurable) create(element.getAttribute("instance"));
      out.println(showConfigurable(configurable.getDisplayName(), configurable) ? "settings applied" : "settings cancelled");
    }
  }

  /** Get from VCS: the checkout provider's clone page in the clone dialog; Clone runs it. */
  private void cloneFromVcs() throws Exception {
    for (Element element : elements("checkoutProvider")) {
      CheckoutProvider provider = (CheckoutProvider) create(element.getAttribute("implementation"));
      // The state listener drops the page's calls, so the page cannot enable or disable Clone as
      // it can in the IDE's dialog; only doValidateAll is checked, after OK.
      VcsCloneComponent component = provider.buildVcsCloneComponent(project,
          ModalityState.stateForComponent(null), enabled -> {
          });
      Dialog dialog = new Dialog(project, "Get from Version Control", component.getView());
      dialog.show();
      if (dialog.isOK() && component.doValidateAll().isEmpty()) {
        component.doClone(new CheckoutProvider.Listener() {
          public void directoryCheckedOut(File directory, VcsKey vcsKey) {
            out.println("checked out " + directory);
          }

          public void checkoutCompleted() {
            out.println("checkout completed");
          }
        });
      } else {
        out.println("clone cancelled");
      }
      component.dispose();
    }
  }

  /** The status bar: the text of each widget's label. */
  private void status() {
    for (StatusBarWidget widget : WindowManager.getInstance().getIdeFrame(project).getStatusBar().getWidgets()) {
      JComponent component = ((CustomStatusBarWidget) widget).getComponent();
      out.println("status bar: " + (component instanceof JLabel ? ((JLabel) component).getText() : widget.ID()));
    }
  }

  private boolean showConfigurable(String title, Configurable configurable) throws Exception {
    JComponent component = configurable.createComponent();
    configurable.reset();
    Dialog dialog = new Dialog(project, title, component);
    dialog.show();
    boolean ok = dialog.isOK();
    if (ok && configurable.isModified()) {
      configurable.apply();
    }
    configurable.disposeUIResources();
    return ok;
  }

  private static class Dialog extends DialogWrapper {
    private final JComponent mCenter;

    Dialog(Project project, String title, JComponent center) {
      super(project, true);
      mCenter = center;
      setTitle(title);
      init();
    }

    @Override
    protected JComponent createCenterPanel() {
      return mCenter;
    }
  }

  private void fire(VFileEvent event, Runnable change) {
    VirtualFileManager.getInstance().fireEvents(List.of(event), change);
  }

  private static void deleteRecursively(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursively(child);
      }
    }
    file.delete();
  }

  private void printErrors(List<VcsException> errors) {
    for (VcsException error : errors) {
      out.println("error: " + error.getMessage());
    }
  }

  private List<Change> selected(List<Change> changes, List<String> paths) {
    if (paths.isEmpty()) {
      return changes;
    }
    List<Change> result = new ArrayList<>();
    for (Change change : changes) {
      ContentRevision revision = change.getAfterRevision() != null ? change.getAfterRevision() : change.getBeforeRevision();
      if (contains(paths, revision.getFile())) {
        result.add(change);
      }
    }
    return result;
  }

  private boolean contains(List<String> paths, FilePath file) {
    for (String path : paths) {
      if (ioFile(path).getPath().equals(file.getIOFile().getAbsolutePath())) {
        return true;
      }
    }
    return false;
  }

  /** Lets the Swing thread run what was posted to it, and what that posted in turn. */
  private void flushUi() {
    try {
      // The IDE's event thread runs all the time; here only three rounds are waited for, so work
      // that posts further work in a chain deeper than three steps is still pending when a command
      // starts or ends.
      for (int i = 0; i < 3; i++) {
        ApplicationManager.getApplication().invokeAndWait(() -> {
        });
      }
    } catch (RuntimeException e) {
      out.println("error: " + e);
    }
  }

  private String relative(FilePath file) {
    String base = project.getBasePath();
    String path = file.getPath();
    return path.startsWith(base + "/") ? path.substring(base.length() + 1) : path;
  }

  private File ioFile(String path) {
    File file = new File(path);
    return (file.isAbsolute() ? file : new File(project.getBasePath(), path)).getAbsoluteFile();
  }

  private VirtualFile file(String path) {
    return LocalFileSystem.getInstance().findFileByIoFile(ioFile(path));
  }

  private FilePath filePath(String path) {
    return VcsUtil.getFilePath(ioFile(path));
  }

  private VirtualFile[] files(List<String> paths) {
    VirtualFile[] files = new VirtualFile[paths.size()];
    for (int i = 0; i < files.length; i++) {
      files[i] = file(paths.get(i));
    }
    return files;
  }

  /** Creates a registered class as the IDE does, through its (Project) or no-argument constructor, even a package-private one. */
  private Object create(String className) throws Exception {
    Class<?> type = Class.forName(className);
    Constructor<?> constructor;
    try {
      constructor = type.getDeclaredConstructor(Project.class);
    } catch (NoSuchMethodException e) {
      constructor = type.getDeclaredConstructor();
    }
    constructor.setAccessible(true);
    return constructor.getParameterCount() == 1 ? constructor.newInstance(project) : constructor.newInstance();
  }

  private List<Element> elements(String tag) {
    NodeList nodes = plugin.getElementsByTagName(tag);
    List<Element> result = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) {
      result.add((Element) nodes.item(i));
    }
    return result;
  }

  /** Splits a command line into words; "double quotes" keep spaces. */
  public static List<String> split(String line) {
    List<String> words = new ArrayList<>();
    StringBuilder word = null;
    boolean quoted = false;
    for (char c : line.toCharArray()) {
      if (c == '"') {
        quoted = !quoted;
        word = word == null ? new StringBuilder() : word;
      } else if (Character.isWhitespace(c) && !quoted) {
        if (word != null) {
          words.add(word.toString());
          word = null;
        }
      } else {
        word = word == null ? new StringBuilder() : word;
        word.append(c);
      }
    }
    if (word != null) {
      words.add(word.toString());
    }
    return words;
  }
}

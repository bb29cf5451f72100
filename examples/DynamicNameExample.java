import com.brivolor.data.GUIDId;
import com.brivolor.hierarchy.HierarchyFolder;
import com.brivolor.storage.ProcessDynamicNameEvent;
import com.brivolor.storage.StorageEngine;

/**
 * Does the storage engine's part for ProcessDynamicNameEvent: a folder whose name holds a
 * variable is renamed by the event and saved.
 */
public class DynamicNameExample
{
    public static void main(String[] args) throws Exception
    {
        StorageEngine se = new StorageEngine();
        HierarchyFolder folder = new HierarchyFolder(new GUIDId("7E1C2F3A-0B4D-4E5F-8A9B-C0D1E2F3A4B5"), "Home of %USER%");
        ProcessDynamicNameEvent event = new ProcessDynamicNameEvent();
        event.setSettings(event.getEmptySettings());
        System.out.println(event.execute(se, null, "saveFolder", "Process Dynamic Name", true, folder, null, null, null));
    }
}

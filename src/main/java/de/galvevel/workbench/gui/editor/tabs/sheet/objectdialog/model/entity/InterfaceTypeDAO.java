package de.galvevel.workbench.gui.editor.tabs.sheet.objectdialog.model.entity;

import java.util.LinkedList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * DAO for interface type objects, used for labels and behaviour.
 *
 */
@Component
public class InterfaceTypeDAO {

    /**
     * Builds a new list on each call, with the default Y first.
     */
    public List<InterfaceType> loadAllInterFaceTypes() {
        List<InterfaceType> l = new LinkedList<>();
        l.add(InterfaceType.DEFAULT_INTERFACE_TYPE_Y);
        l.add(InterfaceType.INTERFACE_TYPE_N);
        return l;
    }
}

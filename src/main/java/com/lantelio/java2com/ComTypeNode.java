package com.lantelio.java2com;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node in the COM types tree.
 */
class ComTypeNode extends DefaultMutableTreeNode {
    static final int KIND_NONE = 0;
    static final int KIND_CLASS = 1;
    static final int KIND_GLOBAL_MAPPING = 2;
    static final int KIND_OTHER = 3;
    
    private int kind;
    private String name;
    private Vector names;
    private ComClassInfo classInfo;

    /**
     * Node of the given kind holding a list of field names.
     */
    public ComTypeNode(int kind, String name, Vector names) {
        this.kind = kind;
        this.name = name;
        this.names = names;
    }
    
    /**
     * Node for a Java class.
     */
    public ComTypeNode(ComClassInfo ci) {
        classInfo = ci;
        
        MemberComparator cmp = new MemberComparator(this);
        Collections.sort(classInfo.getMethods(), cmp);
        Collections.sort(classInfo.getFields(), cmp);
        
        // keep only the part after the last separator
        String javaClassName = classInfo.wrappedClass.toString();
        int idx = javaClassName.lastIndexOf("");
        if (idx != -1 && idx < javaClassName.length())
            javaClassName = javaClassName.substring(idx+1, javaClassName.length());
        name = javaClassName;
        
        kind = KIND_CLASS;
    }    

    public boolean isClass() {
        return kind == KIND_CLASS;
    }

    public boolean isGlobalMapping() {
        return kind == KIND_GLOBAL_MAPPING;
    }
    
    public String getFieldName(int i) {
        if (isGlobalMapping()) {
            return (String)names.get(i);
        } else if (isClass()) {
            int numOfMethods = classInfo.getMethods().size();
            if (i < numOfMethods) {
                // methods
                Method m = (Method)classInfo.getMethods().get(i);
                String mSignature = m.toString();
                String parameters = mSignature.substring(mSignature.indexOf('(')+1, mSignature.indexOf(')')); //$NON-NLS-1$
                return m.getName()+""+parameters+""; //$NON-NLS-1$
            } else {
                // fields
                Field f = (Field)classInfo.getFields().get(i-numOfMethods);
                return f.getName();
            }
        } else {
            return decrypt("");
        }
    }
    
    public String getFieldSignature(int i) {
        if (isGlobalMapping()) {
            return getFieldName(i);
        } else if (isClass()) {
            int numOfMethods = classInfo.getMethods().size();
            if (i < numOfMethods) {
                // methods
                return classInfo.getMethods().get(i).toString();
            } else {
                // fields
                return classInfo.getFields().get(i-numOfMethods).toString();
            }
        } else {
            return "";
        }
    }

    public int getFieldCount() {
        if (isGlobalMapping()) {
            return names.size();
        } else if (isClass()) {
            return classInfo.getMethods().size()+classInfo.getFields().size();
        } else {
            return 0;
        }
    }

    public void addField(String fieldName) {
        names.add(fieldName);
    }

    public void removeField(String fieldName) {
        names.remove(fieldName);
    }

    public void updateFieldName(String oldFieldName, String newName) {
        names.setElementAt(newName, names.indexOf(oldFieldName));
    }

    public String getFullClassname() {
        if (isClass())
            return classInfo.wrappedClass.toString();
        else
            return name;
    }

    public String getCOMName() {
        if (classInfo.isInterface())
            return classInfo.getIdlInterfaceName();
        else
            return classInfo.getIdlClassName();
    }

    public String toString() {
        return name;
    }
    
    // Decodes an XOR-obfuscated string.
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        int count = chars.length;
        for (int i = 0; i < count; ++i) {
            switch (i%5) {
            case 0:
                chars[i] ^= '\u0005';
                break;
            case 1:
                chars[i] ^= 'L';
                break;
            case 2:
                chars[i] ^= '!';
                break;
            case 3:
                chars[i] ^= '+';
                break;
            default:
                chars[i] ^= '1';
            }
        }
        return new String(chars);
    }

}

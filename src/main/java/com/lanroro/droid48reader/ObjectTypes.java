/*
 * Maps each DataObject's exact runtime class name to a TypeInfo pair of string and drawable
 * resource ids, falling back to a default pair for any class not listed. Resource strings are read
 * through a static context and cached per id. setContext must run before getString or
 * getFormattedString, since both read the context on a cache miss. The class map itself is built
 * once in the static initializer and needs no context.
 */
package com.lanroro.droid48reader;

import android.content.Context;
import android.util.SparseArray;

import com.lanroro.droid48reader.datatypes.AlgebraicObject;
import com.lanroro.droid48reader.datatypes.Array;
import com.lanroro.droid48reader.datatypes.Backup;
import com.lanroro.droid48reader.datatypes.BackupObject;
import com.lanroro.droid48reader.datatypes.BinaryInteger;
import com.lanroro.droid48reader.datatypes.Character;
import com.lanroro.droid48reader.datatypes.CommandObject;
import com.lanroro.droid48reader.datatypes.ComplexNumber;
import com.lanroro.droid48reader.datatypes.DataObject;
import com.lanroro.droid48reader.datatypes.Directory;
import com.lanroro.droid48reader.datatypes.EquationObject;
import com.lanroro.droid48reader.datatypes.ExtendedPointer;
import com.lanroro.droid48reader.datatypes.ExternalReference;
import com.lanroro.droid48reader.datatypes.FunctionObject;
import com.lanroro.droid48reader.datatypes.GlobalName;
import com.lanroro.droid48reader.datatypes.GraphicObject;
import com.lanroro.droid48reader.datatypes.LibraryDataObject;
import com.lanroro.droid48reader.datatypes.LinkedArray;
import com.lanroro.droid48reader.datatypes.ListObject;
import com.lanroro.droid48reader.datatypes.LongComplexObject;
import com.lanroro.droid48reader.datatypes.LongReal;
import com.lanroro.droid48reader.datatypes.MachineMemory;
import com.lanroro.droid48reader.datatypes.PortObject;
import com.lanroro.droid48reader.datatypes.Program;
import com.lanroro.droid48reader.datatypes.ProgramMachineObject;
import com.lanroro.droid48reader.datatypes.Real;
import com.lanroro.droid48reader.datatypes.Reserved2;
import com.lanroro.droid48reader.datatypes.Reserved3;
import com.lanroro.droid48reader.datatypes.Reserved4;
import com.lanroro.droid48reader.datatypes.StackObject;
import com.lanroro.droid48reader.datatypes.StringObject;
import com.lanroro.droid48reader.datatypes.SystemBinaryObject;
import com.lanroro.droid48reader.datatypes.SystemRam;
import com.lanroro.droid48reader.datatypes.TaggedObject;
import com.lanroro.droid48reader.datatypes.TemporaryObjects;
import com.lanroro.droid48reader.datatypes.UnitObject;
import com.lanroro.droid48reader.datatypes.XlibName;

import java.util.HashMap;

public class ObjectTypes {
    /**
     * Shared by all callers and set only through setContext; it stays null until then.
     */
    static private Context context = null;

    // Type mapping.
    private static final HashMap<String, TypeInfo> typesByClass;
    
    /**
     * TypeInfo is a non-static inner class, so each one needs an enclosing ObjectTypes instance.
     * Its fields hold resource ids, not text or images, and callers resolve them against a
     * context.
     */
    class TypeInfo {
        // Strings are in resources...
        final int nameResId;
        final int iconResId;
        
        TypeInfo(int nameResId, int iconResId) {
            this.nameResId = nameResId;
            this.iconResId = iconResId;
        }
    }
    
    // Default type information.
    private static final TypeInfo defaultType;
    
    /**
     * Runs once when the class loads, before any typeOf call can reach the map.
     */
    static
    {
    	// This instance is used only as the enclosing object that each instance.new TypeInfo
    	// expression requires.
    	ObjectTypes instance = new ObjectTypes();
    	// Every class the map lacks gets this default type name and the generic app icon.
    	defaultType = instance.new TypeInfo(R.string.TypeNameDefault, R.drawable.icon);
    	
    	// Keys are fully qualified names from Class.getName, so a lookup matches only the listed
    	// classes themselves; a subclass of any of them gets the default entry.
    	HashMap<String, TypeInfo> map = new HashMap<String, TypeInfo>();
        
        // ExternalReference has the external name and icon.
        map.put(ExternalReference.class.getName(), instance.new TypeInfo(R.string.TypeNameExternal, R.drawable.icon_external));
        map.put(MachineMemory.class.getName(), instance.new TypeInfo(R.string.TypeNameMachine, R.drawable.icon_machine));
        map.put(SystemRam.class.getName(), instance.new TypeInfo(R.string.SystemRam, R.drawable.icon_systemram));
        map.put(PortObject.class.getName(), instance.new TypeInfo(R.string.TypeNamePort, R.drawable.icon_port));
        map.put(Backup.class.getName(), instance.new TypeInfo(R.string.TypeNameBackup, R.drawable.icon_backup));
        map.put(ListObject.class.getName(), instance.new TypeInfo(R.string.TypeNameList, R.drawable.icon_list));
        map.put(Real.class.getName(), instance.new TypeInfo(R.string.TypeNameReal, R.drawable.icon_real));
        map.put(StringObject.class.getName(), instance.new TypeInfo(R.string.TypeNameString, R.drawable.icon_string));
        map.put(SystemBinaryObject.class.getName(), instance.new TypeInfo(R.string.TypeNameSystemBinary, R.drawable.icon_system_binary));
        // BackupObject is keyed to the library name and icon here; the separate Backup class above
        // gets the backup pair.
        map.put(BackupObject.class.getName(), instance.new TypeInfo(R.string.TypeNameLibrary, R.drawable.icon_library));
        map.put(Directory.class.getName(), instance.new TypeInfo(R.string.TypeNameDirectory, R.drawable.icon_directory));
        map.put(Program.class.getName(), instance.new TypeInfo(R.string.TypeNameProgram, R.drawable.icon_program));
        map.put(EquationObject.class.getName(), instance.new TypeInfo(R.string.TypeNameLocalName, R.drawable.icon_name_local));
        map.put(GlobalName.class.getName(), instance.new TypeInfo(R.string.TypeNameGlobalName, R.drawable.icon_name_global));
        map.put(StackObject.class.getName(), instance.new TypeInfo(R.string.TypeNameStack, R.drawable.icon_stack));
        map.put(LibraryDataObject.class.getName(), instance.new TypeInfo(R.string.TypeNameLibraryData, R.drawable.icon_library_data));
        map.put(BinaryInteger.class.getName(), instance.new TypeInfo(R.string.TypeNameBinaryInteger, R.drawable.icon_binary_integer));
        map.put(ComplexNumber.class.getName(), instance.new TypeInfo(R.string.TypeNameComplex, R.drawable.icon_complex));
        map.put(Array.class.getName(), instance.new TypeInfo(R.string.TypeNameArray, R.drawable.icon_array));
        map.put(AlgebraicObject.class.getName(), instance.new TypeInfo(R.string.TypeNameAlgebraic, R.drawable.icon_algebraic));
        map.put(GraphicObject.class.getName(), instance.new TypeInfo(R.string.TypeNameGraphic, R.drawable.icon_graphic));
        map.put(TaggedObject.class.getName(), instance.new TypeInfo(R.string.TypeNameTagged, R.drawable.icon_tag));
        map.put(UnitObject.class.getName(), instance.new TypeInfo(R.string.TypeNameUnit, R.drawable.icon_unit));
        map.put(Character.class.getName(), instance.new TypeInfo(R.string.TypeNameCharacter, R.drawable.icon_character));
        map.put(XlibName.class.getName(), instance.new TypeInfo(R.string.TypeNameXlibName, R.drawable.icon_xlib_name));
        map.put(CommandObject.class.getName(), instance.new TypeInfo(R.string.TypeNameCommand, R.drawable.icon_command));
        map.put(FunctionObject.class.getName(), instance.new TypeInfo(R.string.TypeNameFunction, R.drawable.icon_function));
        map.put(LongReal.class.getName(), instance.new TypeInfo(R.string.TypeNameLongReal, R.drawable.icon_real_long));      
        map.put(LongComplexObject.class.getName(), instance.new TypeInfo(R.string.TypeNameLongComplex, R.drawable.icon_complex_long));      
        map.put(LinkedArray.class.getName(), instance.new TypeInfo(R.string.TypeNameLinkedArray, R.drawable.icon_array_linked));     
        map.put(ProgramMachineObject.class.getName(), instance.new TypeInfo(R.string.TypeNameProgramMachine, R.drawable.icon_program_machine));
        map.put(ExtendedPointer.class.getName(), instance.new TypeInfo(R.string.TypeNameExtendedPointer, R.drawable.icon_extended_pointer));        
        map.put(Reserved2.class.getName(), instance.new TypeInfo(R.string.TypeNameReserved2, R.drawable.icon_reserved_2));
        map.put(Reserved3.class.getName(), instance.new TypeInfo(R.string.TypeNameReserved3, R.drawable.icon_reserved_3));
        map.put(Reserved4.class.getName(), instance.new TypeInfo(R.string.TypeNameReserved4, R.drawable.icon_reserved_4));
        map.put(TemporaryObjects.class.getName(), instance.new TypeInfo(R.string.TypeNameTemporaryObjects, R.drawable.icon_temp_objects));
        
        // The field is assigned only after every entry is in place, and nothing else in the class
        // writes to the map afterwards.
        typesByClass = map;
    }

    // We'll cache the string for each resId:
    private static final SparseArray<String> stringCache = new SparseArray<String>();

    /********************************************************************************************************
     * typeOf()
     * 
     * Return the Type (with resources) for a DataObject.
     ********************************************************************************************************/
    static TypeInfo typeOf(DataObject o) {
        // Starting from defaultType means an unmapped class still yields a usable name and icon,
        // so callers never receive null.
        TypeInfo info = defaultType;
        
        // A null argument throws NullPointerException here.
        String key = o.getClass().getName();
        
        if(typesByClass.containsKey(key)) {
            info = typesByClass.get(key);
        }

        return info;
    }

    /********************************************************************************************************
     * getString()
     * 
     * Return a string for an Id.
     * 
     * The string is cached in the stringCache.
     ********************************************************************************************************/
    public static String getString(int resId) {
        // SparseArray.get returns null for an id never stored, which triggers the load; the cache
        // is an unsynchronized SparseArray shared by every caller.
        String result = stringCache.get(resId);

        if(result == null) {
            // On a miss this throws NullPointerException if setContext has not been called yet.
            result = context.getString(resId);

            // Entries are never evicted or refreshed, so a string stays as first loaded for the
            // life of the process.
            stringCache.put(resId, result);
        }

        return result;
    }

    /********************************************************************************************************
     * getFormattedString()
     * 
     * Return a formatted string for an Id and parameters.
     * 
     ********************************************************************************************************/
    public static String getFormattedString(int resId, Object... params) {
        // Shares the cache with getString, so the raw pattern is stored, not the formatted result;
        // one cached pattern then serves every size value MemoryAdapter formats.
        String msg = stringCache.get(resId);

        if(msg == null) {
            msg = context.getString(resId);
            
            stringCache.put(resId, msg);
        }

        // Formatting runs on every call with the default locale; a pattern whose placeholders do
        // not match params throws an IllegalFormatException.
        return String.format(msg, params);
    }

    /**
     * Replacing the context does not clear stringCache, so strings already cached keep their old
     * values.
     */
    static void setContext(Context ctx) {
        context = ctx;
    }    
}

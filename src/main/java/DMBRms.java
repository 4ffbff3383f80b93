/*
 * Persists a settings record of three ints followed by a list of strings in a MIDP record store,
 * using Data streams to serialize and parse it. The record store handle is static, so every
 * instance shares one open store. init must run before SaveSettings or GetSettings; otherwise they
 * raise RecordStoreNotOpenException internally, print it and carry on. The constructor sets
 * defaults, opens the store, loads (or writes defaults) and closes it again.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class DMBRms
{
	/**
	 * Null means closed. Shutdown resets it, and SaveSettings and GetSettings both check it before
	 * touching the store.
	 */
	protected static RecordStore m_rs = null;
	protected static final String RS_NAME = "DMB";
	/**
	 * Index 1 holds how many strings dates has; both SaveSettings and GetSettings use it as the
	 * loop bound.
	 */
	public int[] SettingsA = new int[3];
	public String[] dates;
		
	DMBRms() 
	{
		SettingsA[0] = 0;
		SettingsA[1] = 1;
		SettingsA[2] = 0;
		dates = new String[1];
		dates[0] = "12-07-2007 (DMB)";
		
		// After these three calls the store is closed, so any later SaveSettings call needs init
		// first.
		init();
		GetSettings();
		Shutdown();
	}
	
	public void init() 
	{
		try 
		{
			m_rs = RecordStore.openRecordStore(RS_NAME, true);
		} catch (RecordStoreNotFoundException e) 
		{
			e.printStackTrace();
		} catch (RecordStoreException e) 
		{
			e.printStackTrace();
		}
	}
	
	public void Shutdown() 
	{
		try 
		{
			if (m_rs != null) m_rs.closeRecordStore();
		} catch (RecordStoreException e) 
		{
			e.printStackTrace();
		}
		// Cleared even when closing failed, so later calls treat the store as not open.
		m_rs = null;
	}
	
	
	public void Clear() 
	{
		try 
		{
			RecordStore.deleteRecordStore(RS_NAME);
		} catch (RecordStoreException e) 
		{
			e.printStackTrace();
		}
	}
	
	
	public void SaveSettings(int[] ia, String[] str)
	{
		//Serialize
		ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
		DataOutputStream dOutputStream = new DataOutputStream(bOutputStream);
		try 
		{
			dOutputStream.writeInt(ia[0]);
			dOutputStream.writeInt(ia[1]);
			dOutputStream.writeInt(ia[2]);
			// ia[1] decides how many strings follow the ints, so str needs at least that many
			// entries; ia = {0,2,0} writes three ints then str[0] and str[1].
			for(int i=0; i<(ia[1]); i++)
				dOutputStream.writeUTF(str[i]);
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		byte[] dataArray = bOutputStream.toByteArray();
		
		//Save to RMS
		try 
		{
			if (m_rs == null) throw new RecordStoreNotOpenException(RS_NAME);
			// addRecord appends a record, so each save adds one and older records remain until
			// Clear deletes the whole store.
			m_rs.addRecord(dataArray, 0, dataArray.length);
		} catch (RecordStoreException e) 
		{
			e.printStackTrace();
		}
		
		
		dOutputStream = null;
		bOutputStream = null;
		dataArray = null;
	}
	
	
	public void GetSettings()
	{
		int i;
		int id = -1;
		RecordEnumeration re = null;
		boolean isLoaded = false;
		
		try 
		{
			// Reads every record in turn, so values from a later record overwrite an earlier one.
			// A store that init could not open is read as not open, so the defaults below apply.
			if (m_rs == null) throw new RecordStoreNotOpenException(RS_NAME);
			re = m_rs.enumerateRecords(null, null, true);
			while (re.hasNextElement()) 
			{
				try 
				{
					id = re.nextRecordId();
					ByteArrayInputStream bis = new  ByteArrayInputStream(m_rs.getRecord(id));
					DataInputStream dis = new DataInputStream(bis);
					// Fields are replaced as parsing goes, so a record that fails partway leaves
					// SettingsA and dates partly updated while isLoaded keeps its earlier value.
					SettingsA = new int[3];
					SettingsA[0] = dis.readInt();
					SettingsA[1] = dis.readInt();
					SettingsA[2] = dis.readInt();
					dates = new String[SettingsA[1]];
					for(i=0; i<(SettingsA[1]); i++)
						dates[i] = dis.readUTF();
					isLoaded = true;
					dis = null;
					bis = null;
				} catch (RecordStoreException e) 
				{
					e.printStackTrace();
				} catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
			re.destroy();
			re = null;
		} catch (RecordStoreNotOpenException e) 
		{
			e.printStackTrace();
		}  
		
		// Reached when no record parsed completely, including when the store was not open; the
		// save below then fails the same way.
		if(isLoaded == false)
		{
			SettingsA = new int[3];
			SettingsA[0] = 0;
			SettingsA[1] = 1;
			SettingsA[2] = 0;
			dates = new String[1];
			dates[0] = "DMB\n06-11-2007 00:00:00";
			SaveSettings(SettingsA, dates);
		}
	}
	
	
}

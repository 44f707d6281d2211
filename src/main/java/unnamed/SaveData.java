/*
 * Keeps the player's persistent progress (level, coins, owned cars, part inventory, per-cup unlock
 * counts, lap records, bonuses, achievements and difficulty) and stores it as record 1 of the
 * "race_driver" record store. resetDefaults tries load first and builds fresh defaults only when
 * loading fails. save and load walk the fields in one fixed order, so a field added to one must be
 * added to the other at the same place. The car and part lists keep their used entries packed at
 * the front of their arrays, tracked by count fields.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveData extends GameUtil
{

	/**
	 * True after defaults were built, false after a successful load.
	 */
	public boolean                newSave;
	
	public byte                   level;
	/**
	 * Points earned toward the next level; addProgress carries the surplus over on a level-up.
	 */
	public int                    levelProgress;
	public int                    coins;
	/**
	 * One row per track with trackData[i].length * 4 entries; -1 marks an entry with no record.
	 */
	public int[][]                lapRecords;
	/**
	 * One row per cup: column 0 is the unlock flag (0 or 1), and columns 1 to 3 count finishes by
	 * place.
	 */
	public short[][]              unlocks;
	public int[]                  bonuses;
	
	/**
	 * Starts at 10 and is set to 7 by setFinalTier; getSpeedFactorValue divides it by 10.
	 */
	private byte                  tier;
	public byte                   selectedCar;
	public Car[]                  cars;
	
	/**
	 * Part ids sorted in ascending order in the first partCount slots; unused slots hold -1.
	 */
	public short[]                parts;
	public byte                   carCount;
	private byte                     carCapacity;
	public byte                   partCount;
	public byte                     partCapacity;
	
	public byte                   cupStage;
	public byte                   rearSlot;
	public byte                   finishPlace;

	public int                   cupPrize;
	public short                   luck;
	
	public byte difficulty;
	public byte lastUnlocked;


	/**
	 * Returns true on both paths: a stored save is used as loaded, and otherwise every field is
	 * given its starting value.
	 */
	public final boolean resetDefaults()
	{
		lastUnlocked = -1;
		// load save file
		if( load() )
		{
			return true;
		}
		
		this.coins = 100000;
		
		this.level = 1;
		
		this.levelProgress = 0;
		this.carCount = 1;
		this.carCapacity = 8;
		this.cars = new Car[ this.carCapacity ];
		cars[0] = new Car();
		cars[0].setCarType( (byte )4 );

		this.partCapacity = 40;
		this.partCount = 0;
		this.parts = new short[ this.partCapacity ];
		
		// Empty slots must hold -1 so that getPartField and removePart treat them as free.
		for( int i = 0; i < this.partCapacity; i++ )
		{
			this.parts[ i ] = -1;
		}
		
		this.tier = 10;
		
		this.selectedCar = 0;
		this.cupStage = -1;
		this.rearSlot = -1;
		this.finishPlace = 0;
		// A record that failed partway may have set these already.
		this.cupPrize = 0;
		this.luck = 0;
		// A zero array of the same length replaces the achievements, because load later reads into
		// that array and relies on its length.
		Stats.getInstance().achieved = new byte[ Stats.getInstance().achieved.length ];
		lapRecords = new int[ RaceGame.getInstance().trackData.length ][];
		for( int i = 0; i < lapRecords.length; i++ )
		{
			lapRecords[ i ] = new int[ RaceGame.getInstance().trackData[ i ].length * 4 ];
			for( int j = 0; j < lapRecords[ i ].length; j++ )
			{
				lapRecords[ i ][ j ] = -1;
			}
		}
		unlocks = new short[ RaceGame.getInstance().cupData.length ][ 4 ];
		bonuses = new int[ RaceGame.getInstance().cupData.length ];
		newSave = true;
		difficulty = 0;

		return true;
	}

	/**
	 * Writes carCount cars but all partCapacity part slots, padding included, so load can rebuild
	 * the parts array at the same size.
	 */
	public final void save()
	{
		RecordStore store = null;
		byte[] recordBytes = null;
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream stream;
			(stream = new DataOutputStream(byteStream)).writeByte(this.level);
			stream.writeInt(this.levelProgress);
			stream.writeInt(this.coins);
			
			stream.writeByte(this.carCount);
			
			for(int i = 0; i < carCount; i++)
			{
				stream.writeByte( this.cars[i].sid );
				stream.writeShort( this.cars[i].appId );
				stream.writeShort( this.cars[i].powerLevel );
				stream.writeShort( this.cars[i].handlingLevel );
				stream.writeShort( this.cars[i].gripLevel );
				stream.writeInt(   this.cars[i].distance );
			}
			
			stream.writeByte(this.partCount);
			stream.writeByte(this.partCapacity);
			for(int i = 0; i < partCapacity; i++)
			{
				stream.writeShort( this.parts[i] );
			}

			stream.writeByte(this.tier);
			stream.writeByte(this.selectedCar);
			stream.writeByte(this.cupStage);
			stream.writeByte(this.rearSlot);
			stream.writeByte(this.finishPlace);
			
			stream.writeInt(this.cupPrize);
			stream.writeShort(this.luck);
			
			for(int i = 0; i < this.lapRecords.length; i++)
			{
				for(int j = 0; j < this.lapRecords[i].length; j++)
				{
					stream.writeInt(this.lapRecords[i][j]);
				}
			}
			for(int i = 0; i < this.unlocks.length; i++)
			{
				for(int j = 0; j < 4; j++)
				{
					stream.writeShort(this.unlocks[i][j]);
				}
			}
			for(int i = 0; i < this.bonuses.length; i++)
			{
				stream.writeInt(this.bonuses[i]);
			}
			for(int i = 0; i < Stats.getInstance().achieved.length; i++)
			{
				stream.writeByte(Stats.getInstance().achieved[i]);
			}
			stream.writeByte(this.difficulty);
			
			
			stream.close();
			recordBytes = byteStream.toByteArray();
			
			// The store is created if it is absent.
			store = RecordStore.openRecordStore("race_driver", true);
		
			// In a new store record 1 does not exist yet, so this throws InvalidRecordIDException
			// and the handler below adds the record. The first record added to a store gets id 1.
			store.setRecord(1, recordBytes, 0, recordBytes.length);
			
	
			store.closeRecordStore();
			
		}
		catch (InvalidRecordIDException e)
		{
			// record 1 does not exist yet
			try
			{
				store.addRecord(recordBytes, 0, recordBytes.length);
				store.closeRecordStore();
			
			}
			catch(Exception e1)
			{
				this.logError(e1, "driver save error!!" );
				try { store.closeRecordStore(); } catch(Exception e2) {}
			}
		
		}
		
		catch (Exception e)
		{
			// If opening the store failed, store is still null here and the close attempt fails
			// inside its own try.
			this.logError(e, "driver save error!!" );
			try { store.closeRecordStore(); } catch(Exception e1) {}
		}
		
	}

	/**
	 * Opening with create set to false makes a missing store raise RecordStoreNotFoundException,
	 * which returns false so that resetDefaults builds defaults.
	 */
	private boolean load()
	{
		RecordStore store = null;

		try
		{

			store = RecordStore.openRecordStore("race_driver", false);
			
			DataInputStream stream = RaceGame.readRecord( store, 1 );
			
			this.level = stream.readByte();
			this.levelProgress = stream.readInt();
			this.coins = stream.readInt();
			
			this.carCount = stream.readByte();
			// Rounds up to the next multiple of 8 above the count: 5 gives 8, 8 gives 16. This
			// leaves at least one free slot, except at the cap of 120 that addCar keeps.
			this.carCapacity = (byte)Math.min((this.carCount / 8 ) * 8 + 8, 120);
			this.cars = new Car[ this.carCapacity ];
			
			for(int i = 0; i < carCount; i++)
			{
				this.cars[i] = new Car();
				// The car type is set from the stored id before the levels and distance are
				// applied, and updateStats runs only after all of them are in place.
				this.cars[i].setCarType( stream.readByte() );	
				this.cars[i].appId = stream.readShort();
				this.cars[i].powerLevel = stream.readShort();
				this.cars[i].handlingLevel = stream.readShort();
				this.cars[i].gripLevel = stream.readShort();
				
				this.cars[i].setDistance( stream.readInt() );	
				this.cars[i].updateStats();
			}
			
			this.partCount = stream.readByte();
			// The part capacity comes from the record rather than the default of 40.
			this.partCapacity = stream.readByte();
			this.parts = new short[ this.partCapacity ];
			for(int i = 0; i < partCapacity; i++)
			{
				this.parts[i] = stream.readShort();
			}

			this.tier = stream.readByte();

			this.selectedCar = stream.readByte();
			this.cupStage = stream.readByte();
			this.rearSlot = stream.readByte();
			this.finishPlace = stream.readByte();
			
			this.cupPrize = stream.readInt();
			this.luck = stream.readShort();
			
			// Row sizes come from the current track data, not from the record, so the stored
			// layout must match the current track and cup tables.
			this.lapRecords = new int[ RaceGame.getInstance().trackData.length ][];
			
			for(int i = 0; i < this.lapRecords.length; i++)
			{
				this.lapRecords[i] = new int[ RaceGame.getInstance().trackData[i].length * 4 ];
				for(int j = 0; j < this.lapRecords[i].length; j++)
				{
					this.lapRecords[i][j] = stream.readInt();
				}
			}
			this.unlocks = new short[ RaceGame.getInstance().cupData.length ][4];
			for(int i = 0; i < this.unlocks.length; i++)
			{
				for(int j = 0; j < 4; j++)
				{
					this.unlocks[i][j] = stream.readShort();
				}
			}
			this.bonuses = new int[ RaceGame.getInstance().cupData.length ];
			for(int i = 0; i < this.bonuses.length; i++)
			{
				this.bonuses[i] = stream.readInt();
			}
			// Reads into the existing achievements array, so its length must match the one written
			// by save.
			for(int i = 0; i < Stats.getInstance().achieved.length; i++)
			{
				Stats.getInstance().achieved[i] = stream.readByte();
			}
			this.difficulty = stream.readByte();
			
			newSave = false;
			stream.close();
			store.closeRecordStore();
			return true;
		}
		catch(RecordStoreNotFoundException e)
		{
			this.logError(null,"driver file not found!!" );
			return false;
		}
		catch(Exception e)
		{
			// Fields read before the failure stay overwritten; returning false makes resetDefaults
			// replace them.
			this.logError(e, "driver load error!!" );
			try { store.closeRecordStore(); } catch(Exception e1) {}
			return false;
		}
		
	}

	public final Car getSelectedCar()
	{
		return this.cars[ this.selectedCar ];
	}

	public final Car getCar( int index )
	{
		return this.cars[ index ];
	}

	public final int getLevelGoal()
	{
		// Level 1 needs 500, level 2 needs 2000 and level 3 needs 3500.
		return 1500 * this.level - 1000;
	}

	/**
	 * Example: at level 1 with 400 points, adding 300 gives 700, which reaches 500; progress
	 * becomes 200, the level becomes 2 and the method returns true. Each call gains at most one
	 * level. From level 10 up, progress is held at 0.
	 */
	public final boolean addProgress( int val )
	{
		if( this.level < 10 )
		{
			this.levelProgress += val;
			if( this.levelProgress >= this.getLevelGoal() )
			{
				this.levelProgress -= this.getLevelGoal();
				this.advanceLevel();
				return true;
			}
		}
		else
		{
			this.levelProgress = 0;
		}
		return false;
	}

	public final void advanceLevel()
	{
		this.level++;
	}

	/**
	 * When the array is full, it grows by 8 and the old entries are copied, so 8 cars in 8 slots
	 * become 8 cars in 16 slots. At capacity 120 the car is refused and false is returned.
	 */
	public final boolean addCar( byte carId )
	{
		if( this.carCount == this.carCapacity )
		{
			if( this.carCapacity == 120 )
			{
				return false;
			}
			this.carCapacity += 8;
			Car[] temp = new Car[ this.carCapacity ];
			System.arraycopy( this.cars, 0, temp, 0, this.cars.length );
			this.cars = temp;
		}
		this.cars[ this.carCount ] = new Car();
		this.cars[ this.carCount ].setCarType( carId );
		this.carCount++;
		return true;
	}

	/**
	 * Later cars each move down one slot, and the freed last slot is cleared, keeping the list
	 * packed.
	 */
	public final void removeCar( byte index )
	{
		this.cars[ index ] = null;
		this.carCount--;
		for( int i = index; i < this.carCount; i++ )
		{
			this.cars[ i ] = this.cars[ i + 1 ];
		}
		this.cars[ this.carCount ] = null;
	}

	/**
	 * The total is clamped to the range 0 to 99999999.
	 */
	public final void addCoins( int val )
	{
		this.coins += val;
		if( this.coins > 99999999 )
		{
			this.coins = 99999999;
		}
		else if( this.coins < 0 )
		{
			this.coins = 0;
		}
	}

	public final short getSpeedFactor()
	{
		// Integer division: the default capacity of 40 gives 8.
		return (short) (this.partCapacity / 5);
	}

	/**
	 * Returns false when the inventory is full. Otherwise the id is appended and the filled slots
	 * are re-sorted in ascending order, so indexes of parts already held can move.
	 */
	public final boolean addPart( short partId )
	{
		if( this.partCount == this.partCapacity )
		{
			return false;
		}
		this.parts[ this.partCount ] = partId;
		this.partCount++;
		for( int i = 0; i < this.partCount; i++ )
		{
			for( int j = i + 1; j < this.partCount; j++ )
			{
				if( this.parts[ i ] > this.parts[ j ] )
				{
					short tmp = this.parts[ i ];
					this.parts[ i ] = this.parts[ j ];
					this.parts[ j ] = tmp;
				}
			}
		}
		return true;
	}

	/**
	 * Later parts move left, and the last filled slot is reset to -1.
	 */
	public final void removePart( int index )
	{
		int i = index;
		while( i < this.partCount - 1 )
		{
			this.parts[ i ] = this.parts[ i + 1 ];
			i++;
		}
		this.parts[ i ] = -1;
		this.partCount--;
	}

	/**
	 * For an empty slot (-1), field 1 reads as 0 and any other field reads as -1. Otherwise the
	 * stored id selects a row of toolData.
	 */
	public final short getPartField( int index, int field )
	{
		short partIndex = this.parts[ index ];
		if( partIndex == -1 )
		{
			if( field == 1 )
			{
				return 0;
			}
			return -1;
		}
		return RaceGame.getInstance().toolData[ partIndex ][ field ];
	}

	// field 3 of a part is its tool type, field 2 the car type it fits
	public final short[] findParts( byte toolType, byte carIndex )
	{
		// The first pass only counts matching parts, so that the result array can be sized
		// exactly.
		int w = 0;
		short[] foundParts = null;
		for( int k = 0; k < this.partCount; k++ )
		{
			if( getPartField( k, 3 ) == toolType )
			{
				if( getPartField( k, 2 ) == cars[ carIndex ].sid )
				{
					w++;
				}
			}
		}
		// Tool type 0 returns only the parts-slot indexes of matches, or null when there are none.
		// The returned values are slot indexes, not part ids.
		if( toolType == 0 )
		{
			if( w == 0 )
			{
				return null;
			}
			foundParts = new short[ w ];
			int l = 0;
			for( short j = 0; j < this.partCount; j++ )
			{
				if( getPartField( j, 3 ) == toolType )
				{
					if( getPartField( j, 2 ) == cars[ carIndex ].sid )
					{
						foundParts[ l ] = j;
						l++;
					}
				}
			}
		}
		else
		{
			// Other tool types put the car's current level first (1 power, 2 handling, 3 grip),
			// followed by slot indexes. With no matches, the array holds just that level.
			foundParts = new short[ w + 1 ];
			if( toolType == 1 )
			{
				foundParts[ 0 ] = cars[ carIndex ].powerLevel;
			}
			else if( toolType == 2 )
			{
				foundParts[ 0 ] = cars[ carIndex ].handlingLevel;
			}
			else if( toolType == 3 )
			{
				foundParts[ 0 ] = cars[ carIndex ].gripLevel;
			}
			if( w != 0 )
			{
				int l = 0;
				for( short j = 0; j < this.partCount; j++ )
				{
					if( getPartField( j, 3 ) == toolType )
					{
						if( getPartField( j, 2 ) == cars[ carIndex ].sid )
						{
							foundParts[ l + 1 ] = j;
							l++;
						}
					}
				}
			}
		}
		return foundParts;
	}

	/**
	 * The first unlock sets the flag and records the cup in lastUnlocked. Later calls only add to
	 * the place counts.
	 */
	public final void unlock( byte index )
	{
		if( this.unlocks[ index ][ 0 ] == 0 )
		{
			this.unlocks[ index ][ 0 ] = 1;
			this.lastUnlocked = index;
		}
		// Columns 1 to 3 count the places; place 0 is none and must not add to the flag.
		if( this.finishPlace != 0 )
		{
			this.unlocks[ index ][ this.finishPlace ]++;
		}
	}

	public final void addBonus( int id )
	{
		// Adds the current cup prize to that bonus entry.
		this.bonuses[ id ] += this.cupPrize;
	}

	public final boolean allBasicUnlocked()
	{
		boolean result = true;
		// Checks every cup except the last four.
		for( int i = 0; i < this.unlocks.length - 4; i++ )
		{
			if( this.unlocks[ i ][ 0 ] == 0 )
			{
				result = false;
				break;
			}
		}
		return result;
	}

	public final boolean allAdvancedUnlocked()
	{
		boolean result = true;
		// Checks every cup from index 15 to the end.
		for( int i = 15; i < this.unlocks.length; i++ )
		{
			if( this.unlocks[ i ][ 0 ] == 0 )
			{
				result = false;
				break;
			}
		}
		return result;
	}

	public final boolean isUnlocked( int index )
	{
		// An index of -1 means no requirement, so it counts as unlocked.
		if( index == -1 )
		{
			return true;
		}
		return this.unlocks[ index ][ 0 ] == 1;
	}

	public final boolean isFinalTier()
	{
		return this.tier == 7;
	}

	public final void setFinalTier()
	{
		this.tier = 7;
	}

	public final float getSpeedFactorValue()
	{
		// The default tier of 10 gives 1.0, and the final tier of 7 gives 0.7.
		return (float) this.tier / 10;
	}
}

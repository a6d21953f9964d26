/*
 * Checks ItemManager's lookups and its item and image operations against the fixed records the
 * model holds after initialization or after loading from files. Each factory method resets the
 * shared model through ModelFactory, pairs an input list with an expected-result list by index,
 * and turns each pair into a named dynamic test. Some methods are looked up by name through
 * reflection and made accessible before they are invoked; the rest are called directly as static
 * methods. Tests from one factory share the model and run in list order, so cases that change data
 * see the effects of earlier successful cases, and the IDs of new records are predicted from the
 * current maximum ID. The three plain tests call the file loaders and compare the model's full
 * lists.
 */
package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.be.Category;
import it.pelsarex.inf.be.Item;
import it.pelsarex.inf.be.ItemImage;
import it.pelsarex.inf.bl.ItemManager;
import it.pelsarex.inf.model.ModelFactory;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.function.Executable;

class ItemManagerUnitTest
{
	//Private methods
	
	@TestFactory
	Collection<DynamicTest> searchCategoryByIDUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<Integer> inputs = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 4));
		
		//Expected outputs for tested method
		List<Category> outputs =
			new ArrayList<>(Arrays.asList(null, null, new Category(1, "Cars"), new Category(2, "Cloths"),
					new Category(3, "IT"), null));
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			// id and category are copied into locals for each iteration because a lambda can
			// capture only effectively final variables, and the loop counter i changes; each
			// dynamic test thus keeps its own input and expected pair.
			int id = inputs.get(i);
			Category category = outputs.get(i);
			
			// The Executable runs only when JUnit executes the dynamic test after this factory has
			// returned, not while the loop builds the list, so everything it needs must be
			// captured here.
			Executable executable = () -> {
				// Builds an ItemManager through its no-argument constructor so that invoke has a
				// receiver object.
				Object itemManagerInstance = ItemManager.class.newInstance();
				// getDeclaredMethod matches the exact name and the single int parameter and also
				// finds non-public methods; renaming the method or changing its signature makes
				// this throw NoSuchMethodException, and the test fails.
				Method m = itemManagerInstance.getClass().getDeclaredMethod("searchCategoryByID", int.class);
				// setAccessible lifts the Java access check, so invoke works even when the method
				// is private.
				m.setAccessible(true);
				
				// invoke boxes the int argument and returns an Object, which assertEquals compares
				// with the expected value through equals, so Category's equality decides the
				// match; for -1, 0 and 4 the test passes only if null comes back, and an exception
				// surfaces as an InvocationTargetException.
				Assertions.assertEquals(category, m.invoke(itemManagerInstance, id));
			};
			
			// A name such as "Search for ID: -1" identifies the failing case in the report.
			String displayName = new StringBuilder("Search for ID: ").append(id).toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		// JUnit runs the returned tests in the collection's iteration order, which for this
		// ArrayList is the order of the inputs list.
		return dynamicTests;
	}
	
	/**
	 * Items 1 to 3 are expected with their initialized values, and 10 lies beyond the six items
	 * that loadItemsFromFileUnitTest expects, so it exercises the not-found null result together
	 * with -1 and 0.
	 */
	@TestFactory
	Collection<DynamicTest> searchItemByIDUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<Integer> inputs = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 10));
		
		//Expected outputs for tested method
		List<Item> outputs =
			new ArrayList<>(Arrays.asList(null, null, new Item(1, 2, 2, "Brown winter jacket", 20),
					new Item(2, 2, 1, "Fiat 500", 10), new Item(3, 2, 1, "Mercedes CLA", 100) , null));
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			int id = inputs.get(i);
			Item item = outputs.get(i);
			
			Executable executable = () -> {
				Object itemManagerInstance = ItemManager.class.newInstance();
				Method m = itemManagerInstance.getClass().getDeclaredMethod("searchItemByID", int.class);
				m.setAccessible(true);
				
				// The expected Item uses the five-argument constructor, whose second argument is
				// the seller grouping checked in getItemsForSellerUnitTest and whose third matches
				// the category IDs.
				Assertions.assertEquals(item, m.invoke(itemManagerInstance, id));
			};
			
			String displayName = new StringBuilder("Search for ID: ").append(id).toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * isItemInAuction is called directly, without reflection; items 2, 5 and 6 are expected to be
	 * in an auction and item 1 is not, while IDs with no item (-1, 0, 10) must give false rather
	 * than fail.
	 */
	@TestFactory
	Collection<DynamicTest> isItemInAuctionUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<Integer> inputs = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 5, 6, 10));
		
		//Expected outputs for tested method
		List<Boolean> outputs =
			new ArrayList<>(Arrays.asList(false, false, false, true, true, true, false));
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			int id = inputs.get(i);
			boolean result = outputs.get(i);
			
			Executable executable = () -> {
				Assertions.assertEquals(result, ItemManager.isItemInAuction(id));
			};
			
			String displayName = new StringBuilder("Test for ID: ").append(id).toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * An empty list, never null, is expected for an item without images (2) and for IDs with no
	 * item (-1, 0, 10).
	 */
	@TestFactory
	Collection<DynamicTest> getImagesForItemUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<Integer> inputs = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 10));
		
		//Expected outputs for tested method
		List<List<ItemImage>> outputs =
			new ArrayList<>(
					Arrays.asList(
							new ArrayList<>(),
							new ArrayList<>(),
							new ArrayList<>(Collections.singletonList(new ItemImage(1, 1, "photo1.jpg"))),
							new ArrayList<>(),
							new ArrayList<>(Arrays.asList(new ItemImage(2, 3, "photo1.jpg"), new ItemImage(3, 3, "photo2.jpg"))),
							new ArrayList<>()
					)
			);
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			int id = inputs.get(i);
			List<ItemImage> images = outputs.get(i);
			
			Executable executable = () -> {
				Object itemManagerInstance = ItemManager.class.newInstance();
				Method m = itemManagerInstance.getClass().getDeclaredMethod("getImagesForItem", int.class);
				m.setAccessible(true);
				
				// The equals of the expected ArrayList compares elements one by one in order, so
				// for item 3 the method must return image 2 before image 3; any List
				// implementation with equal elements in that order passes.
				Assertions.assertEquals(images, m.invoke(itemManagerInstance, id));
			};
			
			String displayName = new StringBuilder("Test for ID: ").append(id).toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * The three images of the initialized model have IDs 1 to 3; -1, 0 and 4 check the null result
	 * for a missing image.
	 */
	@TestFactory
	Collection<DynamicTest> searchImageByIDUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<Integer> inputs = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 4));
		
		//Expected outputs for tested method
		List<ItemImage> outputs =
			new ArrayList<>(
					Arrays.asList(
							null,
							null,
							new ItemImage(1, 1, "photo1.jpg"),
							new ItemImage(2, 3, "photo1.jpg"),
							new ItemImage(3, 3, "photo2.jpg"),
							null
					)
			);
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			int id = inputs.get(i);
			ItemImage image = outputs.get(i);
			
			Executable executable = () -> {
				Object itemManagerInstance = ItemManager.class.newInstance();
				Method m = itemManagerInstance.getClass().getDeclaredMethod("searchImageByID", int.class);
				m.setAccessible(true);
				
				Assertions.assertEquals(image, m.invoke(itemManagerInstance, id));
			};
			
			String displayName = new StringBuilder("Search for ID: ").append(id).toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * Seller 2 owns items 1 to 4 and seller 3 owns items 5 and 6; sellers 1 and 4 and invalid IDs
	 * give empty lists, and the order of items in the result is part of the comparison.
	 */
	@TestFactory
	Collection<DynamicTest> getItemsForSellerUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<Integer> inputs = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 4));
		
		//Expected outputs for tested method
		List<List<Item>> outputs =
			new ArrayList<>(
					Arrays.asList(
							new ArrayList<>(),
							new ArrayList<>(),
							new ArrayList<>(),
							new ArrayList<>(Arrays.asList(
									new Item(1, 2, 2, "Brown winter jacket", 20),
									new Item(2, 2, 1, "Fiat 500", 10),
									new Item(3, 2, 1, "Mercedes CLA", 100),
									new Item(4, 2, 3, "Lenovo Thinkpad", 10)
							)),
							new ArrayList<>(Arrays.asList(
									new Item(5, 3, 1, "BMW X3 2007", 150),
									new Item(6, 3, 1, "BMW X5 2010", 100)
							)),
							new ArrayList<>()
					)
			);
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			int id = inputs.get(i);
			List<Item> items = outputs.get(i);
			
			Executable executable = () -> {
				Object itemManagerInstance = ItemManager.class.newInstance();
				Method m = itemManagerInstance.getClass().getDeclaredMethod("getItemsForSeller", int.class);
				m.setAccessible(true);
				
				Assertions.assertEquals(items, m.invoke(itemManagerInstance, id));
			};
			
			String displayName = new StringBuilder("Test for ID: ").append(id).toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * createItem takes the seller ID as an int but the category, description and bid increment as
	 * raw strings. Nulls, empty strings, non-alphanumeric characters, a bid that is non-numeric,
	 * zero or negative, and an unknown category (50) must all give null; only the last row creates
	 * an item.
	 */
	@TestFactory
	Collection<DynamicTest> createItemUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<List<Object>> inputs =
			new ArrayList<>(
					Arrays.asList(
							//Null objects
							new ArrayList<>(Arrays.asList(2, null, "", "10")),
							//Empty strings
							new ArrayList<>(Arrays.asList(2, "2", "", "10")),
							new ArrayList<>(Arrays.asList(2, "2", "Jacket", "")),
							new ArrayList<>(Arrays.asList(2, "", "Jacket", "10")),
							//Invalid characters
							new ArrayList<>(Arrays.asList(2, "2", "Jacket!", "10")),
							new ArrayList<>(Arrays.asList(2, "2", "Jacket", "10)")),
							new ArrayList<>(Arrays.asList(2, "2$", "Jacket", "10")),
							//Invalid parameter values
							new ArrayList<>(Arrays.asList(2, "2", "Jacket", "A")),
							new ArrayList<>(Arrays.asList(2, "2", "Jacket", "0")),
							new ArrayList<>(Arrays.asList(2, "2", "Jacket", "-10")),
							new ArrayList<>(Arrays.asList(2, "50", "Jacket", "10")),
							//Correct input
							new ArrayList<>(Arrays.asList(2, "2", "Jacket", "10"))
					)
			);
		
		//Expected outputs for tested method
		List<Item> outputs =
			new ArrayList<>(Arrays.asList(null, null, null, null, null, null, null, null, null, null, null,
					new Item(2, 2, "Jacket", 10)));
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		// The maximum ID is read once, from the freshly initialized data, before any dynamic test
		// runs; it is the baseline for predicting the IDs that createItem assigns.
		int maxID = Item.getMaxID();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			List<Object> input = inputs.get(i);
			
			int sellerID = (int) input.get(0);
			String categoryID = (String) input.get(1);
			String description = (String) input.get(2);
			String bidIncrement = (String) input.get(3);
			
			Item output = outputs.get(i);
			
			//Updating IDs of the items in the database each time a new item is created
			if (output != null)
			{
				// Only expected successes get an ID, because the test assumes that rejected inputs
				// do not use one up and that each new item takes the next number: if getMaxID
				// returned 6, the single valid row would expect itemID 7.
				maxID++;
				// The expected Item was built with the four-argument constructor, which has no
				// item ID, so the ID is set here before the Executable captures the object.
				output.setItemID(maxID);
			}
			
			// output is a local for this iteration, so the lambda sees the ID just assigned; the
			// calls run in list order, after all the rejected rows, so the prediction holds only
			// if those rows create nothing.
			Executable executable = () -> Assertions.assertEquals(output,
					ItemManager.createItem(sellerID, categoryID, description, bidIncrement));
			
			// StringBuilder.append writes a null String as "null", so the row with a null category
			// still gets a readable name, and the quotes make empty strings show as ''.
			String displayName = new StringBuilder("Create item: ")
					.append("sellerID=").append(sellerID).append(", ")
					.append("categoryID='").append(categoryID).append("', ")
					.append("description='").append(description).append("', ")
					.append("bidIncrement='").append(bidIncrement).append("'").toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * The same validation table is used as for createItem, but keyed by an existing item ID. The
	 * expected results keep each item's ID and seller and take the new category, description and
	 * bid from the input: the row (3, "1", "Mercedes Benz CLA", "50") turns Item(3, 2, 1,
	 * "Mercedes CLA", 100) into Item(3, 2, 1, "Mercedes Benz CLA", 50).
	 */
	@TestFactory
	Collection<DynamicTest> modifyItemUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<List<Object>> inputs =
			new ArrayList<>(
					Arrays.asList(
							//Null objects
							new ArrayList<>(Arrays.asList(3, "1", null, "50")),
							//Empty strings
							new ArrayList<>(Arrays.asList(1, "2", "", "10")),
							new ArrayList<>(Arrays.asList(1, "2", "Jacket", "")),
							new ArrayList<>(Arrays.asList(1, "", "Jacket", "10")),
							//Invalid characters
							new ArrayList<>(Arrays.asList(1, "2", "Jacket!", "10")),
							new ArrayList<>(Arrays.asList(1, "2", "Jacket", "10)")),
							new ArrayList<>(Arrays.asList(1, "2$", "Jacket", "10")),
							//Invalid parameter values
							new ArrayList<>(Arrays.asList(1, "2", "Jacket", "A")),
							new ArrayList<>(Arrays.asList(1, "2", "Jacket", "0")),
							new ArrayList<>(Arrays.asList(1, "2", "Jacket", "-10")),
							new ArrayList<>(Arrays.asList(1, "50", "Jacket", "10")),
							//Correct input
							new ArrayList<>(Arrays.asList(1, "2", "Jacket", "10")),
							//Correct input with changed parameters
							new ArrayList<>(Arrays.asList(3, "1", "Mercedes Benz CLA", "50"))
					)
			);
		
		//Expected outputs for tested method
		List<Item> outputs =
			new ArrayList<>(Arrays.asList(null, null, null, null, null, null, null, null, null, null, null,
					new Item(1, 2, 2, "Jacket", 10), new Item(3, 2, 1, "Mercedes Benz CLA", 50)));
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			List<Object> input = inputs.get(i);
			
			// Casting the Object to int unboxes the stored Integer; a null here would throw while
			// the tests are being built, not inside a dynamic test.
			int itemID = (int) input.get(0);
			String categoryID = (String) input.get(1);
			String description = (String) input.get(2);
			String bidIncrement = (String) input.get(3);
			
			Item output = outputs.get(i);
			
			// No ID prediction is needed, because modifying keeps the existing item ID.
			Executable executable = () -> Assertions.assertEquals(output,
					ItemManager.modifyItem(itemID, categoryID, description, bidIncrement));
			
			String displayName = new StringBuilder("Modify item: ")
					.append("itemID=").append(itemID).append(", ")
					.append("categoryID='").append(categoryID).append("', ")
					.append("description='").append(description).append("', ")
					.append("bidIncrement='").append(bidIncrement).append("'").toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * deleteItem is expected to return the removed item with its values from before the deletion,
	 * and null for an ID with no item; each row targets a different item, so earlier deletions do
	 * not change the later expectations.
	 */
	@TestFactory
	Collection<DynamicTest> deleteItemUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<Integer> inputs = new ArrayList<>(Arrays.asList(-1, 1, 3));
		
		//Expected outputs for tested method
		List<Item> outputs =
			new ArrayList<>(Arrays.asList(null, new Item(1, 2, 2, "Brown winter jacket", 20),
					new Item(3, 2, 1, "Mercedes CLA", 100)));
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			int id = inputs.get(i);
			Item item = outputs.get(i);
			
			// The deletes run in list order, so item 1 is already gone when item 3 is deleted.
			Executable executable = () -> Assertions.assertEquals(item, ItemManager.deleteItem(id));
			
			String displayName = new StringBuilder("Delete item with ID: ").append(id).toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * Only the path string varies here. Empty and null values, text without a dot ("abc",
	 * "fileWithoutExtension") and a lone dot are rejected, while plain, absolute, relative and
	 * dot-prefixed paths that have an extension are kept unchanged as the stored path.
	 */
	@TestFactory
	Collection<DynamicTest> addImageToItemUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<List<Object>> inputs =
			new ArrayList<>(
					Arrays.asList(
							//Empty string and null object
							new ArrayList<>(Arrays.asList(1, "")),
							new ArrayList<>(Arrays.asList(1, null)),
							//Invalid strings of file extension
							new ArrayList<>(Arrays.asList(1, "abc")),
							new ArrayList<>(Arrays.asList(1, ".")),
							new ArrayList<>(Arrays.asList(1, "fileWithoutExtension")),
							//Correct paths
							new ArrayList<>(Arrays.asList(1, "pic.png")),
							new ArrayList<>(Arrays.asList(1, "/abs/path/pic.png")),
							new ArrayList<>(Arrays.asList(1, "rel/path/pic.png")),
							new ArrayList<>(Arrays.asList(1, "./pic.png")),
							new ArrayList<>(Arrays.asList(1, "../pic.png"))
					)
			);
		
		//Expected outputs for tested method
		List<ItemImage> outputs =
			new ArrayList<>(Arrays.asList(null, null, null, null, null,
					new ItemImage(1, "pic.png"), new ItemImage(1, "/abs/path/pic.png"),
					new ItemImage(1, "rel/path/pic.png"), new ItemImage(1, "./pic.png"),
					new ItemImage(1, "../pic.png")));
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		// The image IDs are predicted as in createItemUnitTest: the five rejected rows come first,
		// and the five accepted rows each expect the next consecutive image ID, for example 4 to 8
		// if getMaxID returned 3.
		int maxID = ItemImage.getMaxID();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			List<Object> input = inputs.get(i);
			
			int itemID = (int) input.get(0);
			String path = (String) input.get(1);
			
			ItemImage output = outputs.get(i);
			
			//Updating IDs of images in the database each time a new image is added
			if (output != null)
			{
				maxID++;
				// ItemImage(1, path) holds only the item ID and the path, so the image ID is
				// filled in here to match what addImageToItem assigns.
				output.setImageID(maxID);
			}
			
			// Every row adds to item 1, so the accepted rows leave five new images on that item in
			// order.
			Executable executable = () -> Assertions.assertEquals(output,
					ItemManager.addImageToItem(itemID, path));
			
			String displayName = new StringBuilder("Add image to item: ")
					.append("itemID=").append(itemID).append(", ")
					.append("path='").append(path).append("'").toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * The image ID arrives as text and must be rejected when it is null, empty, non-numeric, zero
	 * or negative, when it names an image of another item (image 2 belongs to item 3), or when no
	 * such image exists (5); on success the removed image is returned.
	 */
	@TestFactory
	Collection<DynamicTest> removeImageFromItemUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<List<Object>> inputs =
			new ArrayList<>(
					Arrays.asList(
							//Empty string and null object
							new ArrayList<>(Arrays.asList(1, "")),
							new ArrayList<>(Arrays.asList(1, null)),
							//Invalid image IDs
							new ArrayList<>(Arrays.asList(1, "A")),
							new ArrayList<>(Arrays.asList(1, "0")),
							new ArrayList<>(Arrays.asList(1, "-5")),
							//Images not belonging to the item
							new ArrayList<>(Arrays.asList(1, "2")),
							new ArrayList<>(Arrays.asList(1, "5")),
							//Correct removal
							new ArrayList<>(Arrays.asList(1, "1")),
							new ArrayList<>(Arrays.asList(3, "2"))
					)
			);
		
		//Expected outputs for tested method
		List<ItemImage> outputs =
			new ArrayList<>(Arrays.asList(null, null, null, null, null, null, null,
					new ItemImage(1, 1, "photo1.jpg"), new ItemImage(2, 3, "photo1.jpg")));
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			List<Object> input = inputs.get(i);
			
			int itemID = (int) input.get(0);
			String imageID = (String) input.get(1);
			
			ItemImage output = outputs.get(i);
			
			// The rows run in order: the earlier (1, "2") row must leave image 2 in place, or the
			// final (3, "2") row would not find it to remove.
			Executable executable = () -> Assertions.assertEquals(output,
					ItemManager.removeImageFromItem(itemID, imageID));
			
			String displayName = new StringBuilder("Remove image from item: ")
					.append("itemID=").append(itemID).append(", ")
					.append("imageID='").append(imageID).append("'").toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * The expectations match getImagesForItemUnitTest, with item 4 added, but here the method is
	 * called directly instead of through reflection.
	 */
	@TestFactory
	Collection<DynamicTest> showImagesForItemUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<Integer> inputs = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 4, 10));
		
		//Expected outputs for tested method
		List<List<ItemImage>> outputs =
			new ArrayList<>(
					Arrays.asList(
							new ArrayList<>(),
							new ArrayList<>(),
							new ArrayList<>(Collections.singletonList(new ItemImage(1, 1, "photo1.jpg"))),
							new ArrayList<>(),
							new ArrayList<>(Arrays.asList(new ItemImage(2, 3, "photo1.jpg"), new ItemImage(3, 3, "photo2.jpg"))),
							new ArrayList<>(),
							new ArrayList<>()
					)
			);
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			int id = inputs.get(i);
			List<ItemImage> images = outputs.get(i);
			
			Executable executable = () -> Assertions.assertEquals(images, ItemManager.showImagesForItem(id));
			
			String displayName = new StringBuilder("Test for ID: ").append(id).toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * The expectations are the same as in getItemsForSellerUnitTest, checked through
	 * showItemsForSeller, which is called directly.
	 */
	@TestFactory
	Collection<DynamicTest> showItemsForSellerUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<Integer> inputs = new ArrayList<>(Arrays.asList(-1, 0, 1, 2, 3, 4));
		
		//Expected outputs for tested method
		List<List<Item>> outputs =
			new ArrayList<>(
					Arrays.asList(
							new ArrayList<>(),
							new ArrayList<>(),
							new ArrayList<>(),
							new ArrayList<>(Arrays.asList(
									new Item(1, 2, 2, "Brown winter jacket", 20),
									new Item(2, 2, 1, "Fiat 500", 10),
									new Item(3, 2, 1, "Mercedes CLA", 100),
									new Item(4, 2, 3, "Lenovo Thinkpad", 10)
							)),
							new ArrayList<>(Arrays.asList(
									new Item(5, 3, 1, "BMW X3 2007", 150),
									new Item(6, 3, 1, "BMW X5 2010", 100)
							)),
							new ArrayList<>()
					)
			);
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			int id = inputs.get(i);
			List<Item> items = outputs.get(i);
			
			Executable executable = () -> Assertions.assertEquals(items,
					ItemManager.showItemsForSeller(id));
			
			String displayName = new StringBuilder("Test for ID: ").append(id).toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	/**
	 * selectItem takes the seller ID as an int and the item ID as text, and returns the item only
	 * when the text names an existing item owned by that seller: item 5 belongs to seller 3, so
	 * seller 2 selecting "5" gives null while seller 3 selecting it gets the item.
	 */
	@TestFactory
	Collection<DynamicTest> selectItemUnitTest()
	{
		//Re-initializing model
		ModelFactory.getModel().initialize();
		
		//Input parameters for tested method
		List<List<Object>> inputs =
			new ArrayList<>(
					Arrays.asList(
							//Null object and empty string
							new ArrayList<>(Arrays.asList(2, null)),
							new ArrayList<>(Arrays.asList(2, "")),
							//Invalid item IDs
							new ArrayList<>(Arrays.asList(2, "A")),
							new ArrayList<>(Arrays.asList(2, "0")),
							new ArrayList<>(Arrays.asList(2, "-5")),
							//Item with wrong seller ID
							new ArrayList<>(Arrays.asList(2, "5")),
							//Correct item selection
							new ArrayList<>(Arrays.asList(2, "4")),
							new ArrayList<>(Arrays.asList(3, "5"))
					)
			);
		
		//Expected outputs for tested method
		List<Item> outputs =
			new ArrayList<>(Arrays.asList(null, null, null, null, null, null,
					new Item(4, 2, 3, "Lenovo Thinkpad", 10), new Item(5, 3, 1, "BMW X3 2007", 150)));
		
		//List of all dynamic tests
		Collection<DynamicTest> dynamicTests = new ArrayList<>();
		
		//Creating dynamic tests
		for (int i = 0; i < inputs.size(); i++)
		{
			List<Object> input = inputs.get(i);
			
			int sellerID = (int) input.get(0);
			String itemID = (String) input.get(1);
			
			Item output = outputs.get(i);
			
			// The raw string goes in unchanged, so null, empty and non-numeric IDs are handled by
			// selectItem itself.
			Executable executable = () -> Assertions.assertEquals(output,
					ItemManager.selectItem(sellerID, itemID));
			
			String displayName = new StringBuilder("Select item: ")
					.append("sellerID=").append(sellerID).append(", ")
					.append("itemID='").append(itemID).append("'").toString();
			
			dynamicTests.add(DynamicTest.dynamicTest(displayName, executable));
		}
		
		return dynamicTests;
	}
	
	//Public methods
	
	@Test
	void loadCategoriesFromFileUnitTest()
	{
		// The expected categories in load order; the test passes only if the model returns a list
		// with exactly these three categories in this order.
		List<Category> categories = new ArrayList<>(Arrays.asList(
				new Category(1, "Cars"),
				new Category(2, "Cloths"),
				new Category(3, "IT")
		));
		
		try
		{
			// No initialize call comes before the load, unlike in the factories, so the assertion
			// covers what the model holds right after loadCategoriesFromFile returns.
			ItemManager.loadCategoriesFromFile();
			Assertions.assertEquals(categories, ModelFactory.getModel().getCategories());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// fail() turns an IOException from the loader into a test failure, after the stack
			// trace has been printed for diagnosis.
			Assertions.fail();
		}
	}
	
	@Test
	void loadItemsFromFileUnitTest()
	{
		// These six items, owned by sellers 2 and 3, carry the same values that the factory tests
		// expect after initialize.
		List<Item> items = new ArrayList<>(Arrays.asList(
				new Item(1, 2, 2, "Brown winter jacket", 20),
				new Item(2, 2, 1, "Fiat 500", 10),
				new Item(3, 2, 1, "Mercedes CLA", 100),
				new Item(4, 2, 3, "Lenovo Thinkpad", 10),
				new Item(5, 3, 1, "BMW X3 2007", 150),
				new Item(6, 3, 1, "BMW X5 2010", 100)
		));
		
		try
		{
			ItemManager.loadItemsFromFile();
			// Extra, missing or reordered items make the list comparison fail.
			Assertions.assertEquals(items, ModelFactory.getModel().getItems());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Assertions.fail();
		}
	}
	
	@Test
	void loadItemImagesFromFileUnitTest()
	{
		// One image for item 1 and two for item 3, the same records that the image lookups above
		// expect.
		List<ItemImage> itemImages = new ArrayList<>(Arrays.asList(
				new ItemImage(1, 1, "photo1.jpg"),
				new ItemImage(2, 3, "photo1.jpg"),
				new ItemImage(3, 3, "photo2.jpg")
		));
		
		try
		{
			ItemManager.loadItemImagesFromFile();
			// As with the other loaders, the model's whole image list must equal this list element
			// by element in order.
			Assertions.assertEquals(itemImages, ModelFactory.getModel().getItemImages());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Assertions.fail();
		}
	}
}

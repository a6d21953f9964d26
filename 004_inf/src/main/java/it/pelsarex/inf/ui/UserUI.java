package it.pelsarex.inf.ui;

import it.pelsarex.inf.be.User;
import it.pelsarex.inf.bl.UserManager;
import it.pelsarex.inf.model.PersistenceFactory;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * UI for users, i.e. for registering and logging in
 */
class UserUI {

	/**
	 * Register a new user; an empty SSN registers a plain user, otherwise a seller
	 * @return User object of the newly registered user
	 */
	static User register() {

		try {

			BufferedReader reader = MainUI.READER;

			System.out.println("REGISTER");

			System.out.print("Nickname: ");
			String nickName = reader.readLine();

			System.out.print("Password: ");
			String password = reader.readLine();

			System.out.print("Name: ");
			String name = reader.readLine();

			System.out.print("Address: ");
			String address = reader.readLine();

			System.out.print("Phone: ");
			String phone = reader.readLine();

			System.out.print("Email: ");
			String email = reader.readLine();

			System.out.print("SSN (sellers only): ");
			String ssn = reader.readLine();

			System.out.println();

			User user = UserManager.register(nickName, password, name, address, phone, email, ssn);

			System.out.println(UserManager.getMessage());
			System.out.println();

			return user;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Log in; the user is stored as the logged-in user, which the other screens read
	 * @return User object of the logged in user
	 */
	static User login() {

		try {

			BufferedReader reader = MainUI.READER;

			System.out.println("LOGIN");

			System.out.print("Nickname: ");
			String nickName = reader.readLine();

			System.out.print("Password: ");
			String password = reader.readLine();

			System.out.println();

			User user = UserManager.login(nickName, password);
			PersistenceFactory.getPersistence().setLoggedInUser(user);

			System.out.println(UserManager.getMessage());
			System.out.println();

			return user;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}

/*
 * Runs a MIDlet racing game: a single background thread loads sprites, saved settings, sounds and
 * every screen step by step behind a progress splash, then loops forever ticking the game screen
 * whenever it is shown. On first launch the loading thread stops to show a license text; the YES
 * command reactivates it, and NO quits. All soft-key commands from every screen arrive at one
 * handler, which tells them apart by object identity and switches the display between menus, help,
 * records and game. The GameData object loaded in the first step holds settings, progress and high
 * scores, and nearly every handler reads it, so the loading must finish first. Sounds share static
 * state so that only one tone plays at a time.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Главный класс приложения.
public class App extends MIDlet implements Runnable, CommandListener, SoundListener
{
	protected Display display;
	protected static final Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/**
	 * Height of the small system font; it is computed here but not read anywhere in this class.
	 */
	protected int lineHeight;

	protected AlphabetData alphabet = null;
	protected boolean firstRun;
	protected Pauser timer;
	protected Pauser pauser;
	/**
	 * Stays null until loading step 0 runs, and is null again after destroyApp. Command handling,
	 * menus and playSound all dereference it without checking.
	 */
	protected GameData save = null;

	// Экраны приложения.
	private Form infoForm = null;          // Диалоговое окно с сообщением об ошибке.
	/**
	 * The splash screen that shows loading progress; it is also shown again while the thread waits
	 * after the license is accepted.
	 */
	private SplashScreen splashScreen = null;          // Экран загрузки.
	protected ListScreen mainMenu = null;          // Главное меню.
	protected ListScreen optionsMenu = null;          // Меню "Настройки".
	protected TextPanel rulesScreen = null;          // Окно с лицензионным соглашением.
	private TextPanel helpScreen = null;          // Окно с описанием управления.
	private TextPanel aboutScreen = null;          // Окно с информацией об игре.
	/**
	 * A single text panel that is reused for different messages; its OK command hands control back
	 * to the game through showMessages.
	 */
	protected TextPanel messageScreen = null;          // Будет заменяться на различные информационные окна.
	protected RecordsScreen recordsScreen = null;          // Таблица рекордов.
	protected GameScreen game = null;          // Экран с самой игрой.
	protected NameForm nameForm = null;          // Окно для ввода имени игрока по окончании игры.

	// Команды для различных диалоговых окон.
	protected final static Command okCommand = new Command( "OK", Command.SCREEN, 1 );
	protected final static Command yesCommand = new Command( "ДА", Command.BACK, 1 );
	protected final static Command noCommand = new Command( "НЕТ", Command.SCREEN, 1 );
	/**
	 * mainMenuCommand and optionsMenuCommand have the same label and type, so commandAction must tell them
	 * apart by reference, never by label. The main menu gets one and the options menu the other.
	 */
	protected final static Command mainMenuCommand = new Command( "_empty", Command.BACK, 1 );
	protected final static Command optionsMenuCommand = new Command( "_empty", Command.BACK, 1 );
	protected final static Command helpOkCommand = new Command( "OK", Command.BACK, 1 );
	protected final static Command aboutOkCommand = new Command( "OK", Command.BACK, 1 );
	protected final static Command messageOkCommand = new Command( "OK", Command.BACK, 1 );
	protected final static Command recordsOkCommand = new Command( "OK", Command.BACK, 1 );
	/**
	 * Attached to the game screen so that the player can leave a running game for the main menu.
	 */
	protected final static Command selectCommand = new Command( "_selectW", Command.SCREEN, 1 );
	protected final static Command nameOkCommand = new Command( "OK", Command.BACK, 1 );

	/**
	 * Sprite frames and image read from the interface IL file in loading step 0.
	 */
	protected SpriteSheet sprites = null;

	// Звуки.
	protected static final String[] soundFiles = { "intro.ott", "123.ott", "s_btn.ott", "gameover.ott", "completed.ott", "bonus.ott" };
	/**
	 * Indexed the same way as soundFiles. An entry stays null if its file failed to load, and the
	 * resulting exception is swallowed in playSound.
	 */
	protected static Sound[] sounds = new Sound[soundFiles.length];
	/**
	 * Index of the tone now playing, or -1 when none is; soundStateChanged resets it to -1 when a
	 * tone stops.
	 */
	protected static int currentSound = -1;

	public App()
	{
		display = Display.getDisplay( this );
		splashScreen = new SplashScreen( this );
		timer = new Pauser();
		pauser = new Pauser();
		firstRun = true;

		// Получение высоты шрифта.
		lineHeight = font.getHeight();
	} // App ()

	// Метод, реализующий интерфейс Runnable.
	// В данной игре весь игровой процесс также выполняется в этом методе.
	public void run()
	{
		// Eleven loading steps numbered 0 to 10. Step 10 matches no case in createScreen and
		// returns true, so it only moves the progress bar to its end.
		final int stepCount = 11;
		int attempt = 0;

		// A maximum of 10 matches the last step index, so setProgress(i) reaches exactly 10 when i
		// = 10.
		splashScreen.setMaxProgress( stepCount - 1 );
		splashScreen.setProgress( attempt );

		// Загрузка.
		timer.pulse( 0 );
		display.setCurrent( splashScreen );
		Thread.yield();

		// Короткая пауза на экране загрузки.
		try
		{
			// Keeps the splash visible before loading starts. An interruption only shortens the
			// pause.
			Thread.currentThread().sleep( 1500 );
		}
		catch( Exception e )
		{
			;
		}

		for( int i = 0; i < stepCount; i++ )
		{
			// Each step is tried up to 10 times. On success break leaves attempt below 10; if
			// all ten attempts fail, it ends at 10 and the check below reports the error.
			for( attempt = 0; attempt < 10; attempt++ )
			{
				timer.pulse( 0 );
				if( createScreen( i ) )
				{
					break;
				}
			}

			// rulesScreen exists only while the license is unaccepted, so this check runs after
			// every step until YES clears it. The pauser is switched off before the panel is
			// shown, and commandAction switches it back on.
			if( rulesScreen != null ) // Если лицензионное соглашение ещё не принято.
			{
				timer.pulse( 0 );
				pauser.setActive( false );
				splashScreen.deactivate();
				display.setCurrent( rulesScreen );
				Thread.yield();
				// The loading thread calls pulse here, and the YES handler in commandAction
				// reactivates the pauser; loading resumes only past this point.
				pauser.pulse( 0 );
			} // if

			timer.pulse( 0 );
			splashScreen.setProgress( i );
			// Example: if createScreen(3) returns false ten times, attempt is 10, an error
			// dialog is shown and the thread ends. The dialog's OK command then calls
			// notifyDestroyed.
			if( attempt > 9 )
			{
				timer.pulse( 0 );
				showMessage( "Ошибка загрузки данных" );
				return;
			}
		} // for ()

		// Intro tone, index 0 in soundFiles, played once when loading is finished.
		playSound( 0 );

		splashScreen.deactivate();
		display.setCurrent( mainMenu );
		Thread.yield();

		// Основной цикл приложения.
		for( ;; )
		{
			timer.pulse( 0 );
			// The game advances only while its canvas is on screen. Otherwise the thread yields,
			// so menus stay responsive and the game state stays frozen.
			if( game.isShown() )
			{
				game.tick();
			}
			else
			{
				Thread.yield();
			}
		} // for()
	} // run ()

	// Вызывается при перезапуске приложения из состояния паузы.
	public void startApp()
	{
		timer.setActive( true );

		// startApp also runs on every resume from pause; the flag makes sure the loading and game
		// thread starts only once, and later calls only reactivate the timer.
		if( firstRun )
		{
			new Thread( this ).start();
			firstRun = false;
		}
	} // startApp ()

	// Вызывается всякий раз, когда приложение переводится в состояние паузы.
	public void pauseApp()
	{
		timer.setActive( false ); // Пауза.
	} // pauseApp ()

	// Вызывается при закрытии приложения.
	public void destroyApp( boolean unconditional )
	{
		// The reference is cleared after saving so that a second destroyApp call does not save
		// again.
		if( save != null ) // Сохранение данных.
		{
			save.saveData();
			save = null;
		} // if

		notifyDestroyed();
	} // destroyApp ()

	// Выводит на экран диалоговое окно с указанным сообщением и единственной командой "OK".
	protected void showMessage( String text )
	{
		// Stops the timer while the dialog is shown; its OK command ends the application.
		timer.setActive( false );
		infoForm = new Form( "Гони, сестренка!" );
		infoForm.append( text );
		infoForm.addCommand( okCommand );
		infoForm.setCommandListener( this );
		display.setCurrent( infoForm );
	} // showMessage ()

	// Создаёт экраны и загружает данные, необходимые для работы игры.
	// Возвращает false, если создать экран не удалось.
	protected boolean createScreen( int step )
	{
		switch( step )
		{
			case 0: // Набор спрайтов и лицензионное соглашение.
				// Each step can be retried by run, so every case builds its object only when it is
				// still null and then re-applies the soft keys.
				if( sprites == null )
				{
					if( (sprites = loadSprites( "c_iface.il" )) == null )
					{
						return false;
					}
				} // if

				// The alphabet is built again on every attempt at step 0, unlike the other
				// objects.
				alphabet = new AlphabetData( this, "alphabet.il" );

				if( save == null )
				{
					if( (save = new GameData( this, "setsav" )) == null )
					{
						return false;
					}
				} // if

				// Только пока соглашение не принято.
				if( save.licenseAccepted == 0 )
				{
					// Built only while the saved licenseAccepted flag is 0; once YES stores 1 and
					// saves, later launches skip this panel and the wait in run.
					rulesScreen = new TextPanel( this, "ЛИЦЕНЗИОННОЕ СОГЛАШЕНИЕ\n\nВНИМАТЕЛЬНО ПРОЧИТАЙТЕ\nЭТОТ ТЕКСТ ДО КОНЦА И\nВЫБЕРИТЕ \"ДА\", ЕСЛИ ВЫ\nПРИНИМАЕТЕ ДАННОЕ СО-\nГЛАШЕНИЕ, ИЛИ \"НЕТ\", ЕСЛИ\nВЫ С НИМ НЕ СОГЛАСНЫ.\n\nУСТАНАВЛИВАЯ ЭТУ ПРО-\nГРАММУ НА ТЕЛЕФОН ИЛИ\nИНОЕ УСТРОЙСТВО, ВЫ БЕРЕ-\nТЕ НА СЕБЯ ВСЮ ОТВЕТ-\nСТВЕННОСТЬ ЗА ЛЮБЫЕ\nПОСЛЕДСТВИЯ ЭКСПЛУАТА-\nЦИИ УСТАНОВЛЕННОЙ ПРО-\nГРАММЫ, ВКЛЮЧАЯ ПОТЕРЮ\n\nДАННЫХ, ПОРЧУ АППАРАТ-\nНОГО ОБЕСПЕЧЕНИЯ, НАРУШЕ-\nНИЕ ФУНКЦИОНИРОВАНИЯ\nДРУГИХ ПРОГРАММ И Т.П.\n\nТАКЖЕ ВЫ ПРИНИМАЕТЕ НА\nСЕБЯ  ВСЮ  ФИНАНСОВУЮ\nОТВЕТСТВЕННОСТЬ ЗА GPRS\n\nИ ИНЫЕ СОЕДИНЕНИЯ, ПРО-\nИЗВОДИМЫЕ В ПРОЦЕССЕ\nЭКСПЛУАТАЦИИ ЭТОЙ ПРО-\nГРАММЫ.\n\nКОМПАНИЯ EXAMPLESOFT.EXAMPLE\n(ДАЛЕЕ - 'КОМПАНИЯ') НЕ\nНЕСЕТ ОТВЕТСТВЕННОСТИ\n\nЗА ЛЮБЫЕ ПОСЛЕДСТВИЯ\nФУНКЦИОНИРОВАНИЯ ДАН-\nНОЙ ПРОГРАММЫ.\n\nКОМПАНИЯ НЕ ГАРАНТИРУЕТ\nОТСУТСТВИЕ ОШИБОК В ДАН-\nНОЙ ПРОГРАММЕ.\n\n\nУСТАНАВЛИВАЯ ЭТУ ПРО-\nГРАММУ, ВЫ ПРИНИМАЕТЕ\nУСЛОВИЯ ДАННОГО СОГЛАШЕ-\nНИЯ И НЕ МОЖЕТЕ ПРЕДЪЯ-\nВИТЬ КОМПАНИИ НИКАКИХ\nПРЕТЕНЗИЙ ПО КОМПЕНСА-\nЦИИ МАТЕРИАЛЬНОГО, МО-\nРАЛЬНОГО ИЛИ ИНОГО\n\nУЩЕРБА, ПРЯМО ИЛИ КОС-\nВЕННО НАНЕСЕННОГО ЭКС-\nПЛУАТАЦИЕЙ ДАННОЙ ПРО-\nГРАММЫ.\n\n\n\n\n\n\n\nС ПОЛНЫМ ТЕКСТОМ ДАННО-\nГО СОГЛАШЕНИЯ ВЫ МОЖЕТЕ\nОЗНАКОМИТЬСЯ НА САЙТЕ\nWAP.EXAMPLESOFT.EXAMPLE\n\n\n\n\n\nВЫБЕРИТЕ \"ДА\", ЕСЛИ ВЫ\nПРИНИМАЕТЕ ДАННОЕ СОГЛА-\nШЕНИЕ, ИЛИ \"НЕТ\", ЕСЛИ ВЫ\nС НИМ НЕ СОГЛАСНЫ.",
									1, 48, 2, -1, -1, -1, 0, false, 0x333399, true );
					// Должно появиться на экране, только пока соглашение не принято.

					rulesScreen.setSoftKeys( yesCommand, noCommand, this );
				}
				break;

			case 1: // Главное меню.
				if( mainMenu == null )
				{
					if( (mainMenu = new ListScreen( this, Labels.mainMenuItems )) == null )
					{
						return false;
					}
				} // if

				// The main menu's state depends on save, which step 0 creates, so the steps must
				// keep this order.
				mainMenu.setSoftKeys( mainMenuCommand, null, this );

				// With progress 0 the Continue entry is blanked and the cursor moves to item 2;
				// with any saved progress it is shown and selected.
				if( save.progress < 1 ) // Доступно лишь, если уже хоть раз запускалась игра.
				{
					hideContinueLabel();
				}
				else
				{
					showContinueLabel();
				}
				break;

			case 2: // Меню "Настройки".
				if( optionsMenu == null )
				{
					if( (optionsMenu = new ListScreen( this, Labels.optionItems )) == null )
					{
						return false;
					}
				} // if

				// Labels are built from the stored settings, so the options menu shows the current
				// sound and vibration state when it first opens.
				optionsMenu.setSoftKeys( optionsMenuCommand, null, this );

				// Обновление меню.
				optionsMenu.items[1] = "Звук" + (save.isSoundOn() ? " ВКЛ" : " ВЫКЛ");
				optionsMenu.items[2] = "Вибрация" + (save.isVibraOn() ? " ВКЛ" : " ВЫКЛ");
				break;

			case 3: // Окно "Управление".
				if( helpScreen == null )
				{
					if( (helpScreen = new TextPanel( this,
								"УПРАВЛЕНИЕ АВТОМОБИЛЕМ:\n\n2 - ГАЗ\n8 - ТОРМОЗ\n4 - ВЛЕВО\n5,6 - ВПРАВО\n1,3 - ГАЗ+ПОВОРОТ\n7,9 - ТОРМОЗ+ПОВОРОТ\n\nПРИОСТАНОВКА ИГРЫ И ВЫ-\nХОД В МЕНЮ - ЛЕВАЯ КЛА-\nВИША ВЫБОРА.\n* - ВКЛ/ВЫКЛ ЗВУК.\n# - ВКЛ/ВЫКЛ ВИБРАЦИЮ.\n\nТВОЯ ЦЕЛЬ - ПРОЕХАТЬ УРО-\nВЕНЬ, УЛОЖИВШИСЬ В ОТВЕ-\nДЕННОЕ ВРЕМЯ.\nОСТАВШЕЕСЯ ВРЕМЯ, СЧЕТ,\nСКОРОСТЬ, ТВОЕ ПОЛОЖЕНИЕ\nНА ТРАССЕ И УРОВЕНЬ БЕН-\nЗИНА В БАКЕ ОТОБРАЖЕНЫ\nНА ПАНЕЛИ СПРАВА.\n\nСЛЕДИ ЗА УРОВНЕМ ТОПЛИ-\nВА. ЧТОБЫ ПОПОЛНИТЬ БАК,\nЛОВИ КАПЛИ БЕНЗИНА.\n\n\n\n БОЛЕЕ ПОДРОБНО ОБ ИГРЕ:\nНА САЙТЕ WWW.EXAMPLESOFT.EXAMPLE",
								4, 2, 2, -1, -1, -1, 0, true, 0x333399, true ) ) == null )
					{
						return false;
					}
				} // if

				helpScreen.setSoftKeys( helpOkCommand, null, this );
				break;

			case 4: // Окно "Об авторах".
				if( aboutScreen == null )
				{
					if( (aboutScreen = new TextPanel( this,
								"ГОНИ, СЕСТРЕНКА!\nВЕРСИЯ 1.3.29\nОБ АВТОРАХ\n\nГРАФИКА:\nАННА ИВАНОВА\n\nСЦЕНАРИЙ:\nМАРИЯ ПЕТРОВА\nПРОГРАММИРОВАНИЕ:\nОЛЬГА СИДОРОВА\n\nМУЗЫКА И ЗВУКОВЫЕ\nЭФФЕКТЫ:\nОЛЬГА СИДОРОВА\n\n\nEXAMPLESOFT.EXAMPLE (C) 2003",
								1, 48, 2, -1, -1, -1, 0, true, 0x333399, true ) ) == null )
					{
						return false;
					}
				} // if

				aboutScreen.setSoftKeys( aboutOkCommand, null, this );
				break;

			case 5:
				// Always returns true: each file that fails to load is skipped inside loadSounds.
				loadSounds();
				break;

			case 6: // Таблица рекордов.
				if( recordsScreen == null )
				{
					if( (recordsScreen = new RecordsScreen( this )) == null )
					{
						return false;
					}
				} // if

				recordsScreen.setSoftKeys( recordsOkCommand, null, this );
				break;

			case 7: // Сам игровой процесс.
				if( game == null )
				{
					if( (game = new GameScreen( this )) == null )
					{
						return false;
					}
				} // if

				game.setSoftKeys( null, selectCommand, this );
				break;

			case 8:
				if( messageScreen == null )
				{
					// Built with empty text, because its content is supplied later when it is used
					// for in-game messages.
					if( (messageScreen = new TextPanel( this, "",
								1, 48, 0, -1, -1, -1, 0, true,
								0x333399, true )) == null )
					{
						return false;
					}
				} // if

				messageScreen.setSoftKeys( messageOkCommand, null, this );
				break;

			case 9: // Диалоговое окно с возможностью ввода имени игрока (ника).
				if( nameForm == null )
				{
					if( (nameForm = new NameForm( this )) == null )
					{
						return false;
					}
				} // if

				nameForm.setCommands( nameOkCommand, null, this );
				break;
		} // switch ()

		// Returning true covers both a successful build and an unmatched step number.
		return true;
	} // createScreen ()

	// Обрабатывает команды, выбираемые игроком в диалоговых окнах.
	public void commandAction( Command c, Displayable s )
	{
		// A click tone plays before any command is handled, YES and NO included.
		if( (save != null) && save.isSoundOn() )
		{
			playSound( 2 );
		}

		// Обработка команды выбора пользователем лицензионного соглашения.
		if( c == yesCommand ) // Принимает лицензионное соглашение.
		{
			// Accepting switches back to the splash and drops the panel, so the check in run stops
			// showing it. Re-enabling the pauser lets the waiting loading thread continue.
			rulesScreen.deactivate();

			display.setCurrent( splashScreen );
			Thread.yield();

			rulesScreen = null;
			pauser.setActive( true );
			System.gc();

			// Saved right away, so the license is not asked again even if the player quits later
			// during loading.
			save.licenseAccepted = 1; // Больше не отображать на экране вопрос.
			save.saveData();
			return;
		}

		if( c == noCommand ) // Не принимает лицензионное соглашение.
		{
			destroyApp( true );// Закрывает приложение.
			return;
		}

		// Every command apart from YES and NO saves the data first, so settings and progress are
		// written on each menu action. The error dialog can come before the data is loaded.
		if( save != null )
		{
			save.saveData();
		}

		// Обработка всех остальных команд, т.е. тех, что выбираются из списочных меню.
		if( c == mainMenuCommand )
		{
			handleMenu( mainMenu );
		}
		else if( c == optionsMenuCommand )
		{
			handleMenu( optionsMenu );
		}
		else if( c == selectCommand )            // Для выхода в меню непосредственно из игры.
		{
			game.deactivate();
			display.setCurrent( mainMenu );
			Thread.yield();
		}
		else if( c == aboutOkCommand ) // Для возврата в меню "Настройки" из окна с описанием авторов игры.
		{
			aboutScreen.deactivate();
			display.setCurrent( optionsMenu );
			Thread.yield();
		}
		else if( c == helpOkCommand ) // Для возврата в меню "Настройки" из окна с описанием способа управления автомобилем.
		{
			helpScreen.deactivate();
			display.setCurrent( optionsMenu );
			Thread.yield();
		}
		else if( c == recordsOkCommand ) // Закрывает таблицу рекордов.
		{
			recordsScreen.deactivate();

			// closeAction is set by onLevelResult: 1 after a finished game, which resets it and
			// restores Continue, and 0 otherwise, which returns to the main menu. It is reset to 0
			// so the next visit from the menu behaves normally.
			if( recordsScreen.closeAction == 1 )
			{
				recordsScreen.closeAction = 0;
				game.reset();
				showContinueLabel();
			}
			else if( recordsScreen.closeAction == 0 )
			{
				display.setCurrent( mainMenu );
			}

			recordsScreen.currRow = -1; // Сброс выбранной строки.
			Thread.yield();
		}
		else if( c == messageOkCommand )
		{
			game.showMessages();
		}
		else if( c == nameOkCommand )
		{
			nameForm.save();
		}
		else if( c == okCommand )        // Для выхода из диалогового окна с сообщением об ошибке.
		{
			notifyDestroyed();
		} // if
	} // commandAction ()

	// Обрабатывает выбор игроком одного из пунктов списочного меню.
	protected void handleMenu( ListScreen menu )
	{
		save.saveData();

		if( menu == mainMenu )
		{
			// Menu items are handled by index from 1 to 5; index 1 is the Continue entry that
			// hide/showContinueLabel blank or restore.
			switch( mainMenu.selected )
			{
				case 1:    // Возобновить текущую игру, либо начать игру с сохранённого уровня.
					// If a game is in progress (finished is set), it is unpaused and shown again.
					// Otherwise the score is cleared and the saved level is loaded.
					if( game.finished )
					{
						game.paused = false;
						mainMenu.deactivate();
						display.setCurrent( game );
					}
					else
					{
						game.score = 0;
						game.loadLevel( save.progress );
					}
					break;

				case 2:         // Завершить текущую игру, либо начать новую.
					// For a game in progress, the current score goes to the records logic as a
					// finished game. Otherwise a fresh game is set up and Continue is restored.
					if( game.finished )
					{
						onLevelResult( game.score, true );
					}
					else
					{
						game.reset();
						showContinueLabel();
					}
					break;

				case 3:         // Меню "Настройки".
					optionsMenu.selected = 1;
					mainMenu.deactivate();
					display.setCurrent( optionsMenu );
					Thread.yield();
					break;

				case 4:         // Посмотреть результаты игры.
					recordsScreen.currRow = -1;
					mainMenu.deactivate();
					display.setCurrent( recordsScreen );
					Thread.yield();
					break;

				case 5:         // Выйти из приложения.
					mainMenu.deactivate();
					destroyApp( true );
					break;
			} // switch ()
		} // if
		else if( menu == optionsMenu )
		{
			switch( optionsMenu.selected )
			{
				case 1: // Звук.
					// The label is set to the opposite of the current state before the toggle, so
					// it already shows the new setting when repainted.
					optionsMenu.items[optionsMenu.selected] = "Звук" + (save.isSoundOn() ? " ВЫКЛ" : " ВКЛ");
					optionsMenu.repaint();
					optionsMenu.serviceRepaints();
					Thread.yield();
					// The confirmation tone plays only when setSoundOn returns true. playSound
					// also checks isSoundOn, so it is heard only after sound has been switched on.
					if( save.setSoundOn( !save.isSoundOn() ) )
					{
						playSound( 5 );
					}
					System.gc();
					break;

				case 2: // Вибрация.
					optionsMenu.items[optionsMenu.selected] = "Вибрация" + (save.isVibraOn() ? " ВЫКЛ" : " ВКЛ");
					optionsMenu.repaint();
					optionsMenu.serviceRepaints();
					Thread.yield();
					if( save.setVibraOn( !save.isVibraOn() ) )
					{
						try
						{
							// A short vibration confirms that vibration is on. Devices that cannot
							// vibrate throw here, and the exception is ignored.
							DeviceControl.startVibra( 30, 30 );
						}
						catch( Exception e )
						{
							;
						} // try
					} // if
					System.gc();
					break;

				case 3: // Окно с описанием управления автомобилем в игре.
					helpScreen.topRow = 0;
					optionsMenu.deactivate();
					display.setCurrent( helpScreen );
					Thread.yield();
					break;

				case 4: // Окно с информацией об авторах.
					aboutScreen.topRow = 0;
					optionsMenu.deactivate();
					display.setCurrent( aboutScreen );
					Thread.yield();
					break;

				case 5: // Возврат в главное меню.
					optionsMenu.deactivate();
					display.setCurrent( mainMenu );
					Thread.yield();
					break;
			} // switch ()
		} // if ()
	} // handleMenu ()

	// Убирает надпись "Продолжить".
	protected void hideContinueLabel()
	{
		mainMenu.items[1] = "";
		// Moves the cursor off the blanked entry, so an empty item is never preselected.
		mainMenu.selected = 2;
	} // hideContinueLabel ()

	// Возвращает на экран надпись "Продолжить".
	protected void showContinueLabel()
	{
		mainMenu.items[1] = "Продолжить";
		mainMenu.selected = 1;
	} // showContinueLabel ()

	protected static Image loadImage( String fileName )
	{
		Image image;        // Загружаемое изображение.

		int i;              // Счетчик попыток.

		i = 0;
		image = null;

		// Tries up to 10 times while createImage returns null. An IOException stops retrying at
		// once, and null is returned.
		while( i < 10 )
		{
			try
			{
				// Попытка загрузки изображения.
				image = Image.createImage( fileName );
			}
			catch( IOException e )
			{
				break;
			} // try
			if( image != null )
			{
				break;
			}
			i++;
		} // while ()

		return image;
	} // loadImage ()

	// Возвращает набор спрайтов (class SpriteSheet), считанный из IL-файла.
	// Или null, если загрузка IL-файла прервалась вследствие какой-либо ошибки.
	protected SpriteSheet readSprites( InputStream in )
	{
		long chunkLen;
		byte[] full;
		SpriteSheet res;
		int i, k;                   // Счетчики; служат для индексации массивов.
		boolean ret = true;         // Флаг продолжения чтения.
		byte[] header = new byte[5];

		// The stream is a series of chunks. Each has a 5-byte header: a type byte and a 4-byte
		// little-endian length, followed by that many data bytes.
		res = new SpriteSheet( this );

		try
		{
			while( ret )
			{
				// End of stream before a full header ends parsing normally and returns whatever
				// sections have been read so far.
				if( in.read( header ) == -1 )
				{
					break;
				} // if

				// Формируем длину следующего куска данных, используя знаковые байты.
				chunkLen = toLong( header[1], header[2], header[3], header[4] );

				// Only type 68 (frame coordinates) and type 80 (image) are handled; a chunk of any
				// other type is not read past.
				switch( header[0] ) // Проверяем тип.
				{
					// Section with coords.
					case 68:
						// Reading stops after the coordinate section, so the image chunk must come
						// before it in the file to be loaded.
						ret = false;
						full = new byte[(int) chunkLen];
						if( in.read( full ) == -1 ) // Считали данные.
						{
							ret = false;
							break;
						} // if

						// Получаем первые два байта, содержащие общее количество кадров, хранящихся в IL-файле.
						i = (int) toLong( full[0], full[1], (byte) 0, (byte) 0 );

						// Layout: a 2-byte frame count, then five 2-byte little-endian values per
						// frame. Example: a count of 3 takes 2 + 3 × 10 = 32 bytes.
						res.frames = new int[i][5];
						k = 2;
						for( int n = 0; n < i; n++ ) // Перебираем все кадры.
						{
							// Считываем координаты кадра.
							for( int j = 0; j < 4; j++ )
							{
								// Each value is two unsigned little-endian bytes; bytes 0x34, 0x12
								// give 0x1234 = 4660.
								res.frames[n][j] = (int) toLong( full[k], full[k + 1], (byte) 0, (byte) 0 );
								k += 2;
							} // for ()

							// Читаем пятое значение кадра.
							res.frames[n][4] = (int) toLong( full[k], full[k + 1], (byte) 0, (byte) 0 );

							// Если номер был записан как "псевдоотрицательное" число.
							if( res.frames[n][4] == 65535 )
							{
								// The 16-bit values 65535 and 65534 are remapped to the flag
								// values 8192 (1 << 13) and 16384 (1 << 14); other values are kept
								// as they are.
								res.frames[n][4] = (1 << 13);
							}
							else if( res.frames[n][4] == 65534 )
							{
								res.frames[n][4] = (1 << 14);
							} // if
							k += 2;
						} // for ()
						break;

					// Section with image.
					case 80:
						// Получаем изображение.
						full = new byte[(int) chunkLen];
						if( in.read( full ) == -1 )
						{
							ret = false;
							break;
						} // if

						// The chunk bytes are decoded as an image, and the buffer is released at
						// once to free heap on small devices.
						res.image = Image.createImage( full, 0, full.length );
						full = null;
						System.gc();
				} // switch ()
			} // while ()
		}
		catch( Exception e )
		{
			return null;
		} // try

		return res;
	} // readSprites ()

	// Возвращает набор спрайтов, считанных из IL-файла, имя которого передано в качестве входного параметра.
	protected SpriteSheet loadSprites( String fileName )
	{
		SpriteSheet res;
		InputStream in;

		try
		{
			in = getClass().getResourceAsStream( fileName );
			// Any failure, including a missing resource or a parse error, makes this method return
			// null; loading step 0 then retries.
			res = readSprites( in );
			in.close();
			return res;
		}
		catch( Exception e )
		{
			return null;
		} // try
	} // loadSprites ()

	protected int toUnsigned( byte _b )
	{
		// Maps a signed byte to 0..255; for example -1 becomes 255.
		return (_b < 0) ? (256 + _b) : _b;
	} // toUnsigned ()

	// Вспомогательный метод, конвертирующий переданные ему в качестве параметров знаковые байты в "неотрицательное"
	// целое значение. Используется при разборе данных IL-файла.
	protected long toLong( byte b1, byte b2, byte b3, byte b4 )
	{
		// Assembles the bytes little-endian: b1 is the lowest byte. For example, 0x10, 0x00, 0x00,
		// 0x00 gives 16, and 0x00, 0x01, 0x00, 0x00 gives 256.
		return toUnsigned( b1 ) | (toUnsigned( b2 ) | (toUnsigned( b3 ) | toUnsigned( b4 ) << 8) << 8) << 8;
	} // toLong ()

	public void soundStateChanged( Sound s, int event )
	{
		if( event == Sound.SOUND_STOPPED )
		{
			// Clears the marker so that the next playSound does not stop a tone that has already
			// ended.
			currentSound = -1;
		}
	} // soundStateChanged ()

	protected void loadSounds()
	{
		int i;
		InputStream input;
		int temp;
		ByteArrayOutputStream output;

		for( i = 0; i < soundFiles.length; i++ )
		{
			try
			{
				input = getClass().getResourceAsStream( soundFiles[i] );
				output = new ByteArrayOutputStream();

				// The resource is copied byte by byte, because the Sound constructor needs the
				// whole tone as a byte array.
				while( (temp = input.read()) != -1 )
				{
					output.write( temp );
				} // while

				input.close();
				output.close();

				// Each tone registers this MIDlet as its listener, which keeps currentSound up to
				// date.
				sounds[i] = new Sound( output.toByteArray(), Sound.FORMAT_TONE );
				sounds[i].setSoundListener( this );
			}
			catch( Exception e )
			{
				continue;
			} // try
		} // for ()
	} // loadSounds ()

	protected void playSound( int sound )
	{
		if( !save.isSoundOn() ) // Если в данный момент звук выключен.
		{
			return;
		} // if ()

		if( (sound < 0) || (sound >= soundFiles.length) || (sounds[sound] == null) )
		{
			return;
		} // if

		try
		{
			// Only one tone plays at a time: the running one is stopped before the new index is
			// stored and played once.
			if( currentSound != -1 )
			{
				sounds[currentSound].stop();
			}
			currentSound = sound;
			sounds[currentSound].play( 1 );
		}
		catch( Exception e )
		{
			;
		} // try
	} // playSound ()

	// Обрабатывает итоговый счёт игры.
	// @param score        Итоговый счёт.
	// @param completed    'true', если после этого начинается новая игра.
	protected void onLevelResult( long score, boolean completed )
	{
		int i;              // Позиция нового счёта в списке рекордов.

		if( game.levelIndex == 0 ) // Скрывает пункт "Продолжить", если игра на первом уровне.
		{
			hideContinueLabel();
		} // if ()

		// Scores are scanned while the entries are strictly greater. With scores {500, 300, 100},
		// a score of 300 gives i = 1, placed before the equal entry, and 50 gives i = 3, which is
		// not a record.
		i = 0;

		// Определяет положение счёта в списке рекордов.
		while( (i < save.scores.length) && (save.scores[i] > score) )
		{
			i++;
		} // while

		// Если счёт попадает в список рекордов - ввод имени,
		// иначе продолжить игру либо перейти в главное меню.
		if( i < save.scores.length )
		{
			// Stores whether a finished game led here, so that the records screen's OK in
			// commandAction knows where to go after the name is entered.
			recordsScreen.closeAction = completed ? 1 : 0;
			nameForm.showResult( score, i );
		}
		else
		{
			// With no new record, a finished game is reset right away; otherwise the game screen
			// closes and the main menu is shown.
			if( completed )
			{
				game.reset();
				showContinueLabel();
			}
			else
			{
				game.deactivate();
				display.setCurrent( mainMenu );
			} // if ()
		} // if
	} // onLevelResult ()
} // App ()

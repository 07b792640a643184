/**
 * Fixed menu captions and character names; entry 0 of each menu array is its title row, and
 * ListScreen skips the empty strings when moving.
 */
public class Labels {
  public final static String[] mainMenuItems= {"ГЛАВНОЕ МЕНЮ", "", "Новая Игра", 
						  "Опции", 
  						  "Рекорды", "Выход"};
  public final static String[] optionItems= {"ОПЦИИ", "Звук ВКЛ",
											 "Вибрация ВКЛ",
    "Правила Игры", "Об Игре", "В Главное Меню"};

	public final static String[] characterNames= {
		"Света","Алиса","Лена","Микс","Тигра"
	};

} // end of class Labels

/*
 * In-game editor for a pack draft, spread over four pages (pack, trigger, audio, mix), with a list
 * of rules of which one is shown at a time. init builds each page's text boxes from the draft and
 * the current rule and stores them by id in fields. Text values flow back into the draft only
 * through saveCurrentPage, which the page, rule, validate, preview and save actions call before
 * anything else, because rebuilding the widgets discards the boxes. Cycle buttons write into the
 * draft directly when clicked. A status line reports the result of the last action.
 */
package com.od105.bossmusic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.lwjgl.glfw.GLFW;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;

public final class AudioStudioScreen extends Screen {
	private final Screen previous;
	private final MusicFolder folder;
	private final StudioPackDraft draft;
	/**
	 * Text boxes of the current page, keyed by field id. Insertion order makes the first entry the
	 * initial focus. The map is cleared and refilled in init, so its values must be read out
	 * before widgets are rebuilt.
	 */
	private final Map<String, EditBox> fields = new LinkedHashMap<>();
	/**
	 * Captions drawn 10 pixels above each field or cycle button; they are rebuilt together with
	 * the widgets.
	 */
	private final List<Label> labels = new ArrayList<>();
	/**
	 * Index into draft.rules. currentRule clamps it, so an out-of-range index still selects a rule
	 * as long as the list is not empty.
	 */
	private int ruleIndex;
	private Page page = Page.PACK;
	/**
	 * The last preview sound that was started, kept so a new preview or closing the screen can
	 * stop it.
	 */
	private @Nullable StudioPreviewSound preview;
	private Component status = Component.translatable("screen.bossmusic.studio.ready").withStyle(ChatFormatting.GRAY);

	public AudioStudioScreen(@Nullable Screen previous, MusicFolder folder, StudioPackDraft draft) {
		super(Component.translatable("screen.bossmusic.studio.title"));
		this.previous = previous;
		this.folder = folder;
		this.draft = draft;
	}

	/**
	 * Starts from a fresh draft, or loads the recording when it names an existing regular file. If
	 * loading fails, the fresh draft is kept and the error message replaces the ready text in red.
	 * The screen showing at the time becomes the one returned to on close.
	 */
	public static void open(Minecraft client, MusicFolder folder, @Nullable Path recording) {
		StudioPackDraft draft = new StudioPackDraft();
		Component status = null;
		if (recording != null && Files.isRegularFile(recording)) {
			try {
				draft = StudioPackDraft.load(recording);
			} catch (IOException | RuntimeException exception) {
				status = Component.translatable(
					"screen.bossmusic.studio.load_failed",
					exception.getMessage()
				).withStyle(ChatFormatting.RED);
			}
		}
		AudioStudioScreen screen = new AudioStudioScreen(client.screen, folder, draft);
		if (status != null) {
			screen.status = status;
		}
		client.setScreen(screen);
	}

	@Override
	protected void init() {
		this.fields.clear();
		this.labels.clear();
		int center = this.width / 2;
		// Two columns, each half the width minus margins, clamped to 120..205 pixels. For example,
		// width 400 gives (400-36)/2=182, so the left column starts at 200-182-6=12 and the right
		// one at 206.
		int fieldWidth = Math.max(120, Math.min(205, (this.width - 36) / 2));
		int left = center - fieldWidth - 6;
		int right = center + 6;
		int y = 57;
		int gap = 34;
		this.addRenderableWidget(Button.builder(Component.literal("◀"), button -> this.changePage(-1))
			.bounds(center - 150, 25, 34, 20)
			.build());
		// A disabled button that serves only as a caption naming the page between the two arrows.
		Button pageButton = this.addRenderableWidget(Button.builder(Component.translatable(this.pageKey()), button -> {
				})
				.bounds(center - 110, 25, 220, 20)
				.build());
		pageButton.active = false;
		this.addRenderableWidget(Button.builder(Component.literal("▶"), button -> this.changePage(1))
			.bounds(center + 116, 25, 34, 20)
			.build());

		// Text values are copied into boxes here. The cycle buttons instead write straight into
		// the draft or rule on each click, so they need no saveCurrentPage step.
		StudioPackDraft.Rule rule = this.currentRule();
		switch (this.page) {
			case PACK -> {
				this.addField("pack_id", left, y, fieldWidth, this.draft.packId, "screen.bossmusic.studio.pack_id");
				this.addField("pack_name", right, y, fieldWidth, this.draft.packName,
					"screen.bossmusic.studio.pack_name");
				this.addField("author", left, y + gap, fieldWidth, this.draft.author, "screen.bossmusic.studio.author");
				this.addField("license", right, y + gap, fieldWidth, this.draft.license,
					"screen.bossmusic.studio.license");
				this.addField("rule_id", left, y + gap * 2, fieldWidth, rule.id, "screen.bossmusic.studio.rule_id");
				this.addField("priority", right, y + gap * 2, fieldWidth, rule.priority,
					"screen.bossmusic.studio.priority");
				this.addField("group", left, y + gap * 3, fieldWidth, rule.group, "screen.bossmusic.studio.group");
				this.addCycle(CycleButton.onOffBuilder(this.draft.enabled)
					.create(right, y + gap * 3, fieldWidth, 20, Component.translatable("screen.bossmusic.studio.enabled"),
						(button, value) -> this.draft.enabled = value), right, y + gap * 3,
					"screen.bossmusic.studio.enabled");
			}
			case TRIGGER -> {
				this.addField("entity", left, y, fieldWidth, rule.entity, "screen.bossmusic.studio.entity");
				this.addField("radius", right, y, fieldWidth, rule.radius, "screen.bossmusic.studio.radius");
				this.addField("health", left, y + gap, fieldWidth, rule.healthBelow, "screen.bossmusic.studio.health");
				this.addField("data_id", right, y + gap, fieldWidth, rule.dataId, "screen.bossmusic.studio.data_id");
				this.addField("data_type", left, y + gap * 2, fieldWidth, rule.dataType, "screen.bossmusic.studio.data_type");
				this.addField("data_value", right, y + gap * 2, fieldWidth, rule.dataValue, "screen.bossmusic.studio.data_value");
			}
			case AUDIO -> {
				this.addField("intro", left, y, fieldWidth, rule.intro, "screen.bossmusic.studio.intro");
				this.addField("body", right, y, fieldWidth, rule.body, "screen.bossmusic.studio.body");
				this.addField("outro", left, y + gap, fieldWidth, rule.outro, "screen.bossmusic.studio.outro");
				this.addField("stinger", right, y + gap, fieldWidth, rule.stinger, "screen.bossmusic.studio.stinger");
				// The callback captures this rule object. Widgets are rebuilt whenever the shown
				// rule changes, so the lambda points at the rule being edited.
				CycleButton<PlaybackSettings.Mode> mode = CycleButton.builder(
					(PlaybackSettings.Mode value) -> Component.literal(value.id()),
					rule.mode
				)
					.withValues(List.of(PlaybackSettings.Mode.values()))
					.create(left, y + gap * 2, fieldWidth, 20,
						Component.translatable("screen.bossmusic.studio.mode"),
						(button, value) -> rule.mode = value);
				this.addCycle(mode, left, y + gap * 2, "screen.bossmusic.studio.mode");
				this.addField("interval", right, y + gap * 2, fieldWidth, rule.intervalSeconds,
					"screen.bossmusic.studio.interval");
			}
			case MIX -> {
				this.addField("volume", left, y, fieldWidth, rule.volume, "screen.bossmusic.studio.volume");
				CycleButton<SoundSource> category = CycleButton.builder(
					(SoundSource value) -> Component.literal(value.getName()),
					rule.category
				)
					.withValues(List.of(SoundSource.values()))
					.create(right, y, fieldWidth, 20, Component.translatable("screen.bossmusic.studio.category"),
						(button, value) -> rule.category = value);
				this.addCycle(category, right, y, "screen.bossmusic.studio.category");
				this.addField("fade_in", left, y + gap, fieldWidth, rule.fadeIn, "screen.bossmusic.studio.fade_in");
				this.addField("fade_out", right, y + gap, fieldWidth, rule.fadeOut, "screen.bossmusic.studio.fade_out");
				this.addField("subtitle", left, y + gap * 2, fieldWidth, rule.subtitle, "screen.bossmusic.studio.subtitle");
				this.addCycle(CycleButton.onOffBuilder(rule.muteOtherMusic)
					.create(right, y + gap * 2, fieldWidth, 20, Component.translatable("screen.bossmusic.studio.mute"),
						(button, value) -> rule.muteOtherMusic = value), right, y + gap * 2,
					"screen.bossmusic.studio.mute");
			}
		}
		this.addBottomButtons();
		// Focuses the first text field of the page, or nothing when the map is empty.
		this.setInitialFocus(this.fields.values().stream().findFirst().orElse(null));
	}

	private void addBottomButtons() {
		// Four rule buttons share the row. For example, width 400 gives min(86, 380/5=76)=76 each
		// and a row width of 76*4+6=310, where the 6 covers three 2-pixel gaps; the row starts at
		// x=45.
		int buttonWidth = Math.max(54, Math.min(86, (this.width - 20) / 5));
		int rowWidth = buttonWidth * 4 + 6;
		int x = (this.width - rowWidth) / 2;
		int y1 = this.height - 47;
		// Both arrow buttons show the current 1-based rule number and wrap around through
		// changeRule.
		this.addRenderableWidget(Button.builder(Component.literal("◀ " + (this.ruleIndex + 1)), button -> this.changeRule(-1))
			.bounds(x, y1, buttonWidth, 20).build());
		this.addRenderableWidget(Button.builder(Component.translatable("screen.bossmusic.studio.add"), button -> this.addRule())
			.bounds(x + buttonWidth + 2, y1, buttonWidth, 20).build());
		Button remove = this.addRenderableWidget(Button.builder(Component.translatable("screen.bossmusic.studio.remove"),
			button -> this.removeRule()).bounds(x + (buttonWidth + 2) * 2, y1, buttonWidth, 20).build());
		// Removal is disabled while only one rule is left; removeRule checks the same condition.
		remove.active = this.draft.rules.size() > 1;
		this.addRenderableWidget(Button.builder(Component.literal((this.ruleIndex + 1) + " ▶"), button -> this.changeRule(1))
			.bounds(x + (buttonWidth + 2) * 3, y1, buttonWidth, 20).build());

		int actions = 5;
		// Five action buttons sit edge to edge, each 54..92 wide. At width 400 each is 76 wide and
		// the row starts at x=(400-380)/2=10.
		int actionWidth = Math.max(54, Math.min(92, (this.width - 20) / actions));
		int actionX = (this.width - actionWidth * actions) / 2;
		int y2 = this.height - 23;
		this.addRenderableWidget(Button.builder(Component.translatable("screen.bossmusic.studio.folder"),
			button -> Util.getPlatform().openPath(this.folder.root())).bounds(actionX, y2, actionWidth, 20).build());
		this.addRenderableWidget(Button.builder(Component.translatable("screen.bossmusic.studio.validate"),
			button -> this.validateDraft()).bounds(actionX + actionWidth, y2, actionWidth, 20).build());
		this.addRenderableWidget(Button.builder(Component.translatable("screen.bossmusic.studio.preview"),
			button -> this.preview()).bounds(actionX + actionWidth * 2, y2, actionWidth, 20).build());
		this.addRenderableWidget(Button.builder(Component.translatable("screen.bossmusic.studio.save"),
			button -> this.save()).bounds(actionX + actionWidth * 3, y2, actionWidth, 20).build());
		this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
			.bounds(actionX + actionWidth * 4, y2, actionWidth, 20).build());
	}

	/**
	 * A null value shows as empty text, and any entry is capped at 512 characters.
	 */
	private void addField(String id, int x, int y, int width, String value, String labelKey) {
		EditBox field = new EditBox(this.font, x, y, width, 20, Component.translatable(labelKey));
		field.setMaxLength(512);
		field.setValue(value == null ? "" : value);
		this.addRenderableWidget(field);
		this.fields.put(id, field);
		this.labels.add(new Label(Component.translatable(labelKey), x, y - 10));
	}

	private <T> void addCycle(CycleButton<T> button, int x, int y, String labelKey) {
		this.addRenderableWidget(button);
		this.labels.add(new Label(Component.translatable(labelKey), x, y - 10));
	}

	private void changePage(int delta) {
		this.saveCurrentPage();
		Page[] values = Page.values();
		// floorMod wraps in both directions: stepping back from PACK lands on MIX, and stepping
		// forward from MIX lands on PACK.
		this.page = values[Math.floorMod(this.page.ordinal() + delta, values.length)];
		this.rebuildWidgets();
	}

	private void changeRule(int delta) {
		this.saveCurrentPage();
		// Wraps over the rule list. With three rules, stepping back from index 0 gives
		// floorMod(-1, 3)=2.
		this.ruleIndex = Math.floorMod(this.ruleIndex + delta, this.draft.rules.size());
		this.rebuildWidgets();
	}

	/**
	 * Appends a rule that inherits entity, radius and group from the shown rule, gets a generated
	 * id and priority, and is then selected. With two existing rules the new one is phase_3 with
	 * priority 100+2*10=120.
	 */
	private void addRule() {
		this.saveCurrentPage();
		StudioPackDraft.Rule previous = this.currentRule();
		StudioPackDraft.Rule rule = new StudioPackDraft.Rule();
		rule.entity = previous.entity;
		rule.radius = previous.radius;
		rule.group = previous.group;
		rule.id = "phase_" + (this.draft.rules.size() + 1);
		rule.priority = Integer.toString(100 + this.draft.rules.size() * 10);
		this.draft.rules.add(rule);
		this.ruleIndex = this.draft.rules.size() - 1;
		this.rebuildWidgets();
	}

	private void removeRule() {
		// Keeps at least one rule, which currentRule relies on.
		if (this.draft.rules.size() <= 1) {
			return;
		}
		this.saveCurrentPage();
		this.draft.rules.remove(this.ruleIndex);
		// Stays at the same position, or moves to the new last rule when the removed rule was the
		// last one.
		this.ruleIndex = Math.min(this.ruleIndex, this.draft.rules.size() - 1);
		this.rebuildWidgets();
	}

	/**
	 * Copies only the current page's boxes into the draft, since only those exist at this point.
	 * Ids, group, entity and data type are trimmed, and pack id and entity are also lower-cased
	 * with Locale.ROOT.
	 */
	private void saveCurrentPage() {
		StudioPackDraft.Rule rule = this.currentRule();
		switch (this.page) {
			case PACK -> {
				this.draft.packId = this.value("pack_id", this.draft.packId).trim().toLowerCase(Locale.ROOT);
				this.draft.packName = this.value("pack_name", this.draft.packName);
				this.draft.author = this.value("author", this.draft.author);
				this.draft.license = this.value("license", this.draft.license);
				rule.id = this.value("rule_id", rule.id).trim();
				rule.priority = this.value("priority", rule.priority);
				rule.group = this.value("group", rule.group).trim();
			}
			case TRIGGER -> {
				rule.entity = this.value("entity", rule.entity).trim().toLowerCase(Locale.ROOT);
				rule.radius = this.value("radius", rule.radius);
				rule.healthBelow = this.value("health", rule.healthBelow);
				rule.dataId = this.value("data_id", rule.dataId);
				rule.dataType = this.value("data_type", rule.dataType).trim();
				rule.dataValue = this.value("data_value", rule.dataValue);
			}
			case AUDIO -> {
				rule.intro = this.value("intro", rule.intro);
				rule.body = this.value("body", rule.body);
				rule.outro = this.value("outro", rule.outro);
				rule.stinger = this.value("stinger", rule.stinger);
				rule.intervalSeconds = this.value("interval", rule.intervalSeconds);
			}
			case MIX -> {
				rule.volume = this.value("volume", rule.volume);
				rule.fadeIn = this.value("fade_in", rule.fadeIn);
				rule.fadeOut = this.value("fade_out", rule.fadeOut);
				rule.subtitle = this.value("subtitle", rule.subtitle);
			}
		}
	}

	/**
	 * Falls back to the stored value when the page has no such box, so fields from other pages
	 * keep their values.
	 */
	private String value(String id, String fallback) {
		EditBox field = this.fields.get(id);
		return field == null ? fallback : field.getValue();
	}

	/**
	 * Rescans the folder first so validation sees files added since the screen opened. The status
	 * shows the number of issues and the first one.
	 */
	private void validateDraft() {
		this.saveCurrentPage();
		this.folder.scan();
		List<String> issues = this.draft.validate(this.folder);
		this.status = issues.isEmpty()
			? Component.translatable("screen.bossmusic.studio.valid").withStyle(ChatFormatting.GREEN)
			: Component.translatable("screen.bossmusic.studio.invalid", issues.size(), issues.getFirst())
				.withStyle(ChatFormatting.RED);
	}

	/**
	 * Saves even when validation reports issues; the issue count only turns the status yellow
	 * instead of green. Resource packs are reloaded only when BossMusicClient.reload returns true.
	 */
	private void save() {
		this.saveCurrentPage();
		this.folder.scan();
		List<String> issues = this.draft.validate(this.folder);
		try {
			Path saved = this.draft.save(this.folder);
			boolean filesChanged = BossMusicClient.reload();
			if (filesChanged && this.minecraft != null) {
				this.minecraft.reloadResourcePacks();
			}
			this.status = Component.translatable(
				"screen.bossmusic.studio.saved",
				saved.getFileName().toString(),
				issues.size()
			).withStyle(issues.isEmpty() ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
		} catch (IOException exception) {
			this.status = Component.translatable("screen.bossmusic.studio.save_failed", exception.getMessage())
				.withStyle(ChatFormatting.RED);
		}
	}

	private void preview() {
		this.saveCurrentPage();
		if (this.minecraft == null) {
			return;
		}
		StudioPackDraft.Rule rule = this.currentRule();
		// Takes the first non-blank stage in the order body, intro, stinger, outro, then the first
		// non-blank comma-separated entry of that stage. For example, body " , a.ogg, b.ogg"
		// yields a.ogg.
		String candidates = !rule.body.isBlank()
			? rule.body
			: !rule.intro.isBlank() ? rule.intro : !rule.stinger.isBlank() ? rule.stinger : rule.outro;
		String file = Arrays.stream(candidates.split(","))
			.map(String::trim)
			.filter(value -> !value.isBlank())
			.findFirst()
			.orElse("");
		this.folder.scan();
		Identifier sound = this.folder.soundFor(file);
		if (sound == null) {
			this.status = Component.translatable("screen.bossmusic.studio.preview_missing", file)
				.withStyle(ChatFormatting.RED);
			return;
		}
		// Stops the earlier preview so two previews never play at once.
		if (this.preview != null) {
			this.minecraft.getSoundManager().stop(this.preview);
		}
		float volume;
		// A volume that does not parse as a float falls back to 1.0.
		try {
			volume = Float.parseFloat(rule.volume);
		} catch (NumberFormatException ignored) {
			volume = 1.0f;
		}
		this.preview = new StudioPreviewSound(sound, rule.category, volume);
		this.minecraft.getSoundManager().play(this.preview);
		this.status = Component.translatable("screen.bossmusic.studio.previewing", file).withStyle(ChatFormatting.AQUA);
	}

	private StudioPackDraft.Rule currentRule() {
		// Clamps the index into the list. This relies on the list holding at least one rule, which
		// removeRule preserves.
		return this.draft.rules.get(Math.max(0, Math.min(this.ruleIndex, this.draft.rules.size() - 1)));
	}

	private String pageKey() {
		// Builds the translation key from the enum name; for example, TRIGGER gives
		// screen.bossmusic.studio.page.trigger.
		return "screen.bossmusic.studio.page." + this.page.name().toLowerCase(Locale.ROOT);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Ctrl+S saves from any page and consumes the key; all other keys get the default
		// handling.
		if (event.key() == GLFW.GLFW_KEY_S && event.hasControlDownWithQuirk()) {
			this.save();
			return true;
		}
		return super.keyPressed(event);
	}

	@Override
	public void onClose() {
		if (this.minecraft != null && this.preview != null) {
			this.minecraft.getSoundManager().stop(this.preview);
		}
		if (this.minecraft != null) {
			this.minecraft.setScreen(this.previous);
		}
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);
		// Shows the draft's file name, or a new-file caption when the draft has no file yet.
		String file = this.draft.file() == null
			? Component.translatable("screen.bossmusic.studio.new_file").getString()
			: this.draft.file().getFileName().toString();
		graphics.drawString(this.font, file, 8, 9, 0xFF8A8A8A, false);
		graphics.drawString(this.font, Component.translatable(
			"screen.bossmusic.studio.rule_count",
			this.ruleIndex + 1,
			this.draft.rules.size()
		), this.width - 105, 9, 0xFF8A8A8A, false);
		this.labels.forEach(label -> graphics.drawString(this.font, label.text, label.x, label.y, 0xFFB0B0B0, false));
		// The status sits 59 pixels above the bottom edge, just over the rule buttons at height -
		// 47.
		graphics.drawCenteredString(this.font, this.status, this.width / 2, this.height - 59, 0xFFFFFFFF);
	}

	private enum Page {
		PACK,
		TRIGGER,
		AUDIO,
		MIX
	}

	private record Label(Component text, int x, int y) {
	}
}
